/*
 * Shows the recorded-update, share-sheet-not-opened snackbar text, and suspends until the snackbar
 * is dismissed.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showShareSheetFallbackError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "Update recorded, but the Android share sheet could not be opened.",
    )
}
