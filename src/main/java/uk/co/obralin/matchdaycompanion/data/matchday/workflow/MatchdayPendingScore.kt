/*
 * Pairs a score before and after a change; it mutates only when the two differ.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayPendingScore(
    val before: MatchdayScoreState,
    val after: MatchdayScoreState,
) {
    val mutates: Boolean get() = before != after
}
