/*
 * Holds one chosen team-line player: side, slot, optional shirt, raw and display names.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

data class MatchdaySelectedPlayer(
    val side: TeamlineSide,
    val slotNumber: Int,
    val shirtNumber: String?,
    val rawName: String,
    val displayName: String,
)
