/*
 * Reports a clear-team attempt with a snackbar: success names the cleared side, and failure shows
 * the exception's message.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.material3.SnackbarHostState

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

internal suspend fun showTeamClearedSnackbar(
    result: Result<*>,
    side: TeamlineSide,
    snackbarHostState: SnackbarHostState,
) {
    if (result.isSuccess) {
        val sideName = if (side == TeamlineSide.HOME) "Home" else "Away"
        snackbarHostState.showSnackbar("$sideName team cleared.")
    } else {
        // If the exception has no message, or there is none, the generic text is shown.
        val message = result.exceptionOrNull()?.message ?: "Could not clear team."
        snackbarHostState.showSnackbar(message)
    }
}
