/*
 * Question kinds used by the workflow; UNSUPPORTED marks unrecognised raw types.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

enum class MatchdayWorkflowQuestionType {
    TEAM_CHOICE,
    SCORE_HOME,
    SCORE_AWAY,
    SINGLE_CHOICE,
    PLAYER_CHOICE,
    SUBSTITUTION_SELECTION,
    NOT_IMPLEMENTED,
    UNSUPPORTED
}
