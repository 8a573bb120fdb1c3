/*
 * Confirms by snackbar that the last substitution was undone, suspending until it closes.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showSubstitutionUndone(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "Last substitution undone.")
}
