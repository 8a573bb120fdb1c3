/*
 * Builds one string key from a teamline's match id and, for each side in enum order, every slot's
 * number, trimmed name and shirt number, joined by fixed separator characters.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.roster

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

object MatchdayTeamlineFingerprint {
    fun of(teamline: MatchTeamline): String =
        buildString {
            append(teamline.matchId.orEmpty())
            for (side in TeamlineSide.entries) {
                append('|').append(side.name)
                for (slot in teamline.players(side)) {
                    append('#').append(slot.slotNumber)
                    // Names that differ only in surrounding whitespace give the same key.
                    append(':').append(slot.rawName.trim())
                    append('@').append(slot.shirtNumber.orEmpty())
                }
            }
        }
}
