/*
 * Shows a snackbar saying a teamline change cancelled the pending update, suspending until
 * dismissed.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

private suspend fun showTeamlineChangedCancelled(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "Teamline changed. This update was cancelled.")
}
