/*
 * Shows the throwable's message as a snackbar, falling back to fixed undo-failure text when that
 * message is null.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showUndoFailure(snackbarHostState: SnackbarHostState, error: Throwable) {
    snackbarHostState.showSnackbar(
        error.message ?: "Could not undo substitution.",
    )
}
