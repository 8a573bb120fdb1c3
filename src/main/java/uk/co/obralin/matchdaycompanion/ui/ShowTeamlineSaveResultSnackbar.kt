/*
 * Reports a teamline save: success reuses the shared saved snackbar, and failure shows the
 * exception's message.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTeamlineSaveResultSnackbar(
    result: Result<*>,
    snackbarHostState: SnackbarHostState,
) {
    if (result.isSuccess) {
        showTeamlineSavedSnackbar(snackbarHostState)
    } else {
        // A failure without a message falls back to the generic text.
        val message = result.exceptionOrNull()?.message ?: "Could not save teamline."
        snackbarHostState.showSnackbar(message)
    }
}
