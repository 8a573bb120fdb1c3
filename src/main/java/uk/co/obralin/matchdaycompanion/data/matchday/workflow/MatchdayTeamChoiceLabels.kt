/*
 * Turns a question's option tokens into team selections labelled with the match's team names.
 * Tokens are trimmed and lowercased before matching, so " HomeTeam " is accepted; unrecognised
 * tokens are dropped by optionsForQuestion.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

object MatchdayTeamChoiceLabels {
    fun displayName(side: MatchdayTeamSide, match: Match): String =
        when (side) {
            MatchdayTeamSide.HOME -> match.homeTeam
            MatchdayTeamSide.AWAY -> match.awayTeam
        }.trim().ifEmpty {
            when (side) {
                MatchdayTeamSide.HOME -> "Home Team"
                MatchdayTeamSide.AWAY -> "Away Team"
            }
        }

    /**
     * The teamToken is passed through unchanged into the selection.
     */
    fun selectionForOptionToken(
        optionToken: String,
        match: Match,
        teamToken: String?,
    ): MatchdayTeamSelection? = when (optionToken.trim().lowercase()) {
        "hometeam" -> MatchdayTeamSelection(MatchdayTeamSide.HOME, displayName(MatchdayTeamSide.HOME, match), teamToken)
        "awayteam" -> MatchdayTeamSelection(MatchdayTeamSide.AWAY, displayName(MatchdayTeamSide.AWAY, match), teamToken)
        else -> null
    }

    fun optionsForQuestion(question: MatchdayQuestion, match: Match): List<MatchdayTeamSelection> =
        question.teamOptions.mapNotNull { selectionForOptionToken(it, match, question.teamToken) }
}
