/*
 * Represents one workflow answer as one of five sealed kinds, so a when over it can cover each
 * kind.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

sealed class MatchdayWorkflowAnswerValue {
    data class Team(val selection: MatchdayTeamSelection) : MatchdayWorkflowAnswerValue()
    /**
     * The display name is always required, while the selection may be omitted and defaults to
     * null.
     */
    data class Player(
        val displayName: String,
        val selection: MatchdaySelectedPlayer? = null
    ) : MatchdayWorkflowAnswerValue()
    data class Substitution(val selection: MatchdaySubstitutionSelection) : MatchdayWorkflowAnswerValue()
    data class Choice(val selection: MatchdayChoiceSelection) : MatchdayWorkflowAnswerValue()
    data class Score(val value: Int) : MatchdayWorkflowAnswerValue()
}
