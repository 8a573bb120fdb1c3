/*
 * Immutable home and away score whose constructor throws on a negative value; each increment
 * returns a new copy one goal higher.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayScoreState(
    val homeScore: Int = 0,
    val awayScore: Int = 0,
) {
    init {
        require(homeScore >= 0) { "homeScore must be non-negative" }
        require(awayScore >= 0) { "awayScore must be non-negative" }
    }

    fun incrementHome(): MatchdayScoreState = copy(homeScore = homeScore + 1)
    fun incrementAway(): MatchdayScoreState = copy(awayScore = awayScore + 1)
}
