/*
 * Holds an editable copy of one side's lineup (players, manager and captain slot) that is built
 * from a MatchTeamline and later compared back against it. from() copies the source for one side
 * and turns missing shirt numbers into empty strings. Editors replace one slot at a time through
 * withSlot. isDirtyComparedTo decides whether anything differs from what was loaded.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

/**
 * Editable draft for one side.
 */
data class TeamlineSideDraft(
    val side: TeamlineSide,
    val matchId: String,
    val players: List<TeamlineSlotDraft>,
    val manager: String,
    val captainSlot: Int?,
) {
    /**
     * Every draft must hold exactly 18 slots listed in SLOT_RANGE order, so slot() and withSlot
     * can find a slot by its number.
     */
    init {
        require(players.size == 18)
        require(players.map { it.slotNumber } == TeamlinePlayerSlot.SLOT_RANGE.toList())
    }

    /**
     * Throws NoSuchElementException for a number that none of the slots carries.
     */
    fun slot(slotNumber: Int): TeamlineSlotDraft =
        players.first { it.slotNumber == slotNumber }

    fun withSlot(updated: TeamlineSlotDraft): TeamlineSideDraft =
        copy(players = players.map { if (it.slotNumber == updated.slotNumber) updated else it })

    fun isDirtyComparedTo(source: MatchTeamline): Boolean {
        val sourcePlayers = source.players(side)
        // Manager and player names are compared after trimming, so whitespace-only edits don't
        // count as changes, and a null source manager matches an empty draft manager.
        if (manager.trim() != source.manager(side).orEmpty().trim()) {
            return true
        }
        if (captainSlot != source.captainSlot(side)) {
            return true
        }
        // Blank draft shirt numbers are compared as absent.
        return players.zip(sourcePlayers).any { (draftSlot, sourceSlot) ->
            draftSlot.rawName.trim() != sourceSlot.rawName.trim() ||
                draftSlot.shirtNumber.trim().ifEmpty { null } != sourceSlot.shirtNumber
        }
    }

    companion object {
        fun from(teamline: MatchTeamline, side: TeamlineSide): TeamlineSideDraft {
            // A missing match id becomes an empty string here; the state holder's begin() replaces
            // it with the active match id.
            val matchId = teamline.matchId.orEmpty()
            val players = teamline.players(side).map { entry ->
                TeamlineSlotDraft(
                    slotNumber = entry.slotNumber,
                    rawName = entry.rawName,
                    shirtNumber = entry.shirtNumber.orEmpty(),
                )
            }
            return TeamlineSideDraft(
                side = side,
                matchId = matchId,
                players = players,
                manager = teamline.manager(side).orEmpty(),
                captainSlot = teamline.captainSlot(side),
            )
        }
    }
}
