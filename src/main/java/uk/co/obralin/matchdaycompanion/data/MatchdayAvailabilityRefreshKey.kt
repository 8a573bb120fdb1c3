/*
 * Pairs the package revision with the active match id, so data-class equality changes when either
 * one changes.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayAvailabilityRefreshKey(
    val packageRevision: Int,
    val activeMatchId: String
)
