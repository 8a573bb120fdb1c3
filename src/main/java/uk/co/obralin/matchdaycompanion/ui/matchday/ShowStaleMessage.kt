/*
 * Shows the caller-supplied stale text unchanged as a snackbar message.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showStaleMessage(snackbarHostState: SnackbarHostState, stale: String) {
    snackbarHostState.showSnackbar(stale)
}
