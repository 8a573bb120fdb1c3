/*
 * Names the two sides of a match, home and away.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

enum class MatchdayTeamSide {
    HOME,
    AWAY,
}
