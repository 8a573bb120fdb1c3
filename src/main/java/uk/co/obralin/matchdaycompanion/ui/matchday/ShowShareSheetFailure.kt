/*
 * Shows the same recorded-but-share-sheet-failed text, passed positionally as the message, and
 * suspends until the snackbar closes.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showShareSheetFailure(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "Update recorded, but the Android share sheet could not be opened.",
    )
}
