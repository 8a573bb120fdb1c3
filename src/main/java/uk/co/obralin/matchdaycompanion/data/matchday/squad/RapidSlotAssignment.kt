/*
 * Holds one numbered slot's assignment; it counts as populated only when rawName is non-blank, and
 * its shown name is derived from rawName by MatchdayTeamlineNameFormatter.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter

data class RapidSlotAssignment(
    val slotNumber: Int,
    val playerId: String? = null,
    val rawName: String = "",
    val shirtNumber: String = "",
    val isManual: Boolean = false,
) {
    val isPopulated: Boolean
        get() = rawName.isNotBlank()

    val displayName: String
        get() = MatchdayTeamlineNameFormatter.displayName(rawName)
}
