/*
 * What MatchdayWorkflowEngine.phase reports to show next: a question to ask, the ready preview, or
 * an error message.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

sealed class MatchdayWorkflowPhase {
    data class Question(val question: MatchdayQuestion) : MatchdayWorkflowPhase()
    data object PreviewReady : MatchdayWorkflowPhase()
    data class Error(val message: String) : MatchdayWorkflowPhase()
}
