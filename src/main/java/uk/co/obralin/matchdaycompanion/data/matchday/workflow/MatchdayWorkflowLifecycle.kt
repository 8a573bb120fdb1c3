/*
 * Session states; syncGoalScoreTransaction stops changing the live score once the state is
 * COMPLETED or CANCELLED.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

enum class MatchdayWorkflowLifecycle {
    EDITING,
    PREVIEWING,
    COMPLETING,
    COMPLETED,
    CANCELLED
}
