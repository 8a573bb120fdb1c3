/*
 * Holds the raw name and optional shirt number to write into one teamline slot.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

data class TeamlinePlayerWrite(
    val rawName: String,
    val shirtNumber: String? = null,
)
