/*
 * Shows the message carried by a failed event-completion result as a snackbar, suspending until
 * the snackbar is dismissed or actioned.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.material3.SnackbarHostState

import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayEventCompletion

private suspend fun showCompletionFailure(
    snackbarHostState: SnackbarHostState,
    result: MatchdayEventCompletion.Result.Failed,
) {
    snackbarHostState.showSnackbar(result.message)
}
