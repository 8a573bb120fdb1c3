/*
 * Shows a snackbar saying the update was recorded but the Android share sheet did not open.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showShareSheetError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Update recorded, but the Android share sheet could not be opened.",
    )
}
