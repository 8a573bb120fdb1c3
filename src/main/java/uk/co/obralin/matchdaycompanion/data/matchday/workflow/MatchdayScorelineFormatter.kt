/*
 * Builds a line such as "Home 2-1 Away", using those placeholder names when a trimmed team name is
 * empty.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.Match

object MatchdayScorelineFormatter {
    fun format(match: Match, homeScore: Int, awayScore: Int): String {
        val home = match.homeTeam.trim().ifEmpty { "Home" }
        val away = match.awayTeam.trim().ifEmpty { "Away" }
        return "$home $homeScore-$awayScore $away"
    }
}
