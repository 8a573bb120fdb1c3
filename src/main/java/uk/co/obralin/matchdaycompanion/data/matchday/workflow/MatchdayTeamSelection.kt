/*
 * Pairs a match side with its display name and optional team token.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayTeamSelection(
    val side: MatchdayTeamSide,
    val displayName: String,
    val teamToken: String?,
)
