/*
 * Shows a session-reset snackbar and suspends until it is dismissed or times out.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

suspend fun showSessionResetSnackbar(state: SnackbarHostState) {
    state.showSnackbar("Matchday session reset.")
}
