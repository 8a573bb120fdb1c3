/*
 * Turns a parsed teamline document into a match teamline and checks beforehand whether its squad
 * sizes can be imported. Each player becomes a write holding its formatted name and shirt number,
 * and both sides are written through the editor onto an empty teamline.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedPlayer
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeamlineDocument

object ParsedTeamlineApplier {
    fun toTeamline(matchId: String, parsed: ParsedTeamlineDocument): MatchTeamline {
        var teamline = MatchTeamline.empty(matchId)
        // Each call takes the previous result, so the away side is written onto the teamline
        // already holding the home side.
        teamline = MatchTeamlineEditor.replaceSide(
            teamline,
            TeamlineSide.HOME,
            toWrites(parsed.homeTeam.starters),
            toWrites(parsed.homeTeam.substitutes),
            parsed.homeTeam.manager,
            captainSlot = null,
        )
        return MatchTeamlineEditor.replaceSide(
            teamline,
            TeamlineSide.AWAY,
            toWrites(parsed.awayTeam.starters),
            toWrites(parsed.awayTeam.substitutes),
            parsed.awayTeam.manager,
            captainSlot = null,
        )
    }

    /**
     * List order is kept, and an empty list gives no writes.
     */
    fun toWrites(players: List<ParsedPlayer>): List<TeamlinePlayerWrite> =
        players.map { player ->
            TeamlinePlayerWrite(
                rawName = player.formattedName,
                shirtNumber = player.shirtNumber,
            )
        }

    /**
     * Returns null when importable, otherwise a message. Starters must equal the maximum exactly,
     * while substitutes may be fewer. The starters check runs first, so a document failing both
     * reports only that message.
     */
    fun validateForApply(parsed: ParsedTeamlineDocument): String? {
        if (parsed.homeTeam.starters.size != TeamlinePlayerSlot.MAX_STARTERS || parsed.awayTeam.starters.size != TeamlinePlayerSlot.MAX_STARTERS) {
            return "Starting lineup does not contain 11 players per side."
        }
        if (parsed.homeTeam.substitutes.size > TeamlinePlayerSlot.MAX_SUBSTITUTES || parsed.awayTeam.substitutes.size > TeamlinePlayerSlot.MAX_SUBSTITUTES) {
            return "Too many substitutes to import (maximum 7 per side)."
        }
        return null
    }
}
