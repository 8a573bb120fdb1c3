/*
 * Holds one side's selection of 18 numbered slots as an immutable value, where every edit returns
 * a changed copy. Squad and manual assignments both go through assignToSlot, which moves a player
 * out of any other slot and records an undo entry. clearSlot also records an undo entry, and undo
 * pops the newest one. The companion's from builds a draft from a stored teamline by matching
 * names to the squad. toTeamlineSideDraft turns the slots back into a teamline draft and applies
 * the captain suffix.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlinePlayerSlot
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSlotDraft

/**
 * Pure draft model for Rapid team selection.
 *
 * The numbered slots are the only source of truth. The available list is always derived from the
 * loaded squad minus managers and players already present in the numbered team.
 */
data class RapidTeamSelectionDraft(
    val side: TeamlineSide,
    val matchId: String,
    val squadPlayers: Map<String, SquadPlayer> = emptyMap(),
    val manager: String = "",
    val slots: List<RapidSlotAssignment> = emptySlots(),
    val captainSlot: Int? = null,
    val selectedTargetSlot: Int? = null,
    val undoStack: List<RapidUndoEntry> = emptyList(),
) {
    /**
     * Slots must match SLOT_RANGE exactly and in the same order, so slot(n) can find every number
     * in that range. Any other list, including one built by from, throws IllegalArgumentException.
     */
    init {
        require(slots.size == 18)
        require(slots.map { it.slotNumber } == TeamlinePlayerSlot.SLOT_RANGE.toList())
    }

    val assignedPlayerIds: Set<String>
        get() = slots.mapNotNull { it.playerId }.toSet()

    /**
     * Recomputed on every read. It drops squad players whose id is held by a slot and players with
     * position "Manager" in any letter case.
     */
    val availableSquadPlayers: List<SquadPlayer>
        get() = squadPlayers.values
            .filter { it.id !in assignedPlayerIds }
            .filterNot { it.position.equals("Manager", ignoreCase = true) }
            .sortedWith(SquadPlayer.availableSquadComparator)

    val availableCount: Int
        get() = availableSquadPlayers.size

    /**
     * Counts every non-manager squad player, whether assigned or not, so availableCount never
     * exceeds it.
     */
    val totalSquadCount: Int
        get() = squadPlayers.values.count {
            !it.position.equals("Manager", ignoreCase = true)
        }

    /**
     * Returns null once no slot reports isPopulated.
     */
    val nextEmptySlot: Int?
        get() = slots.firstOrNull { !it.isPopulated }?.slotNumber

    /**
     * Throws NoSuchElementException for a number outside the slot list.
     */
    fun slot(slotNumber: Int): RapidSlotAssignment =
        slots.first { it.slotNumber == slotNumber }

    fun withManager(value: String): RapidTeamSelectionDraft =
        copy(manager = value)

    /**
     * Null clears the target. A number outside SLOT_RANGE throws rather than being ignored.
     */
    fun selectTargetSlot(slotNumber: Int?): RapidTeamSelectionDraft {
        if (slotNumber == null) {
            return copy(selectedTargetSlot = null)
        }
        require(slotNumber in TeamlinePlayerSlot.SLOT_RANGE)
        return copy(selectedTargetSlot = slotNumber)
    }

    /**
     * Returns the same instance, with no undo entry, when the id is not in the squad or already
     * sits in a slot.
     */
    fun assignSquadPlayer(playerId: String): RapidTeamSelectionDraft {
        val player = squadPlayers[playerId] ?: return this
        if (playerId in assignedPlayerIds) {
            return this
        }

        // Uses the selected slot, else the first empty one. When all 18 are full, slot 1 is
        // overwritten.
        val target = selectedTargetSlot ?: nextEmptySlot ?: 1
        return assignToSlot(
            slotNumber = target,
            playerId = playerId,
            rawName = if (player.position.equals("Goalkeeper", ignoreCase = true) ||
                player.position.equals("GK", ignoreCase = true)
            ) {
                MatchdayTeamlineNameFormatter.withGoalkeeperSuffix(player.displayName)
            } else {
                player.displayName
            },
            isManual = false,
        )
    }

    /**
     * Returns unchanged for a name that is blank after whitespace normalization.
     */
    fun assignManualPlayer(name: String, asTrialist: Boolean = true): RapidTeamSelectionDraft {
        val display = MatchdayTeamlineNameFormatter.normalizeWhitespace(name)
        if (display.isBlank()) {
            return this
        }
        val rawName = if (asTrialist) {
            MatchdayTeamlineNameFormatter.withTrialistSuffix(display)
        } else {
            display
        }
        // The id is built from the normalized name without the trialist suffix. Entering the same
        // name again therefore counts as the same player, and assignToSlot moves it rather than
        // duplicating it.
        val id = "manual:$display"

        val target = selectedTargetSlot ?: nextEmptySlot ?: 1
        return assignToSlot(
            slotNumber = target,
            playerId = id,
            rawName = rawName,
            isManual = true,
        )
    }

    /**
     * Returns the same instance for a slot that is not populated, so no empty undo entry is
     * pushed.
     */
    fun clearSlot(slotNumber: Int): RapidTeamSelectionDraft {
        val current = slot(slotNumber)
        if (!current.isPopulated) {
            return this
        }

        // Only the player fields are reset. The slot keeps its shirtNumber.
        val cleared = current.copy(playerId = null, rawName = "", isManual = false)
        // The captain is dropped only when it sat on the cleared slot.
        val nextCaptain = captainSlot?.takeIf { it != slotNumber }
        // The cleared slot becomes the target, so the next assignment refills it.
        return copy(
            slots = slots.map { assignment ->
                if (assignment.slotNumber == slotNumber) cleared else assignment
            },
            captainSlot = nextCaptain,
            selectedTargetSlot = slotNumber,
            undoStack = undoStack + RapidUndoEntry(
                slotNumber = slotNumber,
                previous = current,
                previousCaptainSlot = captainSlot,
            ),
        )
    }

    /**
     * Restores only the slot named in the newest entry, along with the captain recorded with it.
     * With an empty stack, it returns the same instance.
     */
    fun undo(): RapidTeamSelectionDraft {
        val entry = undoStack.lastOrNull() ?: return this
        return copy(
            slots = slots.map { assignment ->
                if (assignment.slotNumber == entry.slotNumber) entry.previous else assignment
            },
            captainSlot = entry.previousCaptainSlot,
            selectedTargetSlot = entry.slotNumber.takeUnless { entry.previous.isPopulated },
            undoStack = undoStack.dropLast(1),
        )
    }

    /**
     * Only populated slots in STARTER_RANGE can be captain. Pressing the current captain's slot
     * removes the captaincy.
     */
    fun toggleCaptain(slotNumber: Int): RapidTeamSelectionDraft {
        if (slotNumber !in TeamlinePlayerSlot.STARTER_RANGE) {
            return this
        }
        if (!slot(slotNumber).isPopulated) {
            return this
        }
        return copy(captainSlot = if (captainSlot == slotNumber) null else slotNumber)
    }

    fun toTeamlineSideDraft(): TeamlineSideDraft {
        // Every non-blank name passes through withoutCaptainSuffix, and only the captain slot's
        // name then goes through withCaptainSuffix. A suffix already carried in rawName is
        // therefore replaced rather than added twice on a non-captain.
        val playerDrafts = slots.map { assignment ->
            val rawName = if (captainSlot == assignment.slotNumber && assignment.rawName.isNotBlank()) {
                MatchdayTeamlineNameFormatter.withCaptainSuffix(
                    MatchdayTeamlineNameFormatter.withoutCaptainSuffix(assignment.rawName),
                )
            } else if (assignment.rawName.isNotBlank()) {
                MatchdayTeamlineNameFormatter.withoutCaptainSuffix(assignment.rawName)
            } else {
                assignment.rawName
            }

            TeamlineSlotDraft(
                slotNumber = assignment.slotNumber,
                rawName = rawName,
                shirtNumber = assignment.shirtNumber,
            )
        }

        // The captain is passed on only if its slot is still populated.
        return TeamlineSideDraft(
            side = side,
            matchId = matchId,
            players = playerDrafts,
            manager = manager.trim(),
            captainSlot = captainSlot?.takeIf { slot(it).isPopulated },
        )
    }

    /**
     * Writes the player into slotNumber and clears any other slot holding the same playerId, so
     * one id occupies at most one slot. The undo entry records only the target slot's previous
     * state and the captain.
     */
    private fun assignToSlot(
        slotNumber: Int,
        playerId: String,
        rawName: String,
        isManual: Boolean,
    ): RapidTeamSelectionDraft {
        val previous = slot(slotNumber)
        val newAssignments = slots.map { assignment ->
            when {
                assignment.slotNumber == slotNumber -> assignment.copy(
                    playerId = playerId,
                    rawName = rawName,
                    isManual = isManual,
                )

                assignment.playerId == playerId -> assignment.copy(
                    playerId = null,
                    rawName = "",
                    isManual = false,
                )

                else -> assignment
            }
        }

        // The let step reads the updated copy. For example, moving the captain from slot 3 to slot
        // 5 empties slot 3, so captainSlot becomes null, and the target advances to the first
        // empty slot.
        return copy(
            slots = newAssignments,
            undoStack = undoStack + RapidUndoEntry(
                slotNumber = slotNumber,
                previous = previous,
                previousCaptainSlot = captainSlot,
            ),
        ).let { draft ->
            draft.copy(
                captainSlot = draft.captainSlot?.takeIf { draft.slot(it).isPopulated },
                selectedTargetSlot = draft.nextEmptySlot,
            )
        }
    }

    companion object {
        fun emptySlots(): List<RapidSlotAssignment> =
            TeamlinePlayerSlot.SLOT_RANGE.map { slotNumber ->
                RapidSlotAssignment(slotNumber = slotNumber)
            }

        /**
         * teamline.players(side) must yield all slots in SLOT_RANGE order, or the constructor's
         * checks throw.
         */
        fun from(
            teamline: MatchTeamline,
            side: TeamlineSide,
            squad: List<SquadPlayer>,
        ): RapidTeamSelectionDraft {
            val squadById = squad.associateBy { it.id }
            val squadByDisplayName = squad
                .filter { it.displayName.isNotBlank() }
                .groupBy { it.displayName.normalizeKey() }
            // A blank or missing teamline manager falls back to the display name of the first
            // squad member positioned "Manager". If there is none, it becomes empty.
            val manager = teamline.manager(side)
                .orEmpty()
                .trim()
                .ifEmpty {
                    squad.firstOrNull { it.position.equals("Manager", ignoreCase = true) }?.displayName.orEmpty()
                }

            // Each stored name is matched to the squad by normalized display name. An unmatched
            // non-blank name becomes a manual slot with id "manual:" plus its display name. A
            // blank name leaves playerId null.
            val slots = teamline.players(side).map { teamlineSlot ->
                val displayName = MatchdayTeamlineNameFormatter.displayName(teamlineSlot.rawName)
                val squadPlayer = matchSquadPlayer(displayName, squadByDisplayName)
                RapidSlotAssignment(
                    slotNumber = teamlineSlot.slotNumber,
                    playerId = squadPlayer?.id
                        ?: teamlineSlot.rawName
                            .takeIf { it.isNotBlank() }
                            ?.let { "manual:${MatchdayTeamlineNameFormatter.displayName(it)}" },
                    rawName = teamlineSlot.rawName,
                    shirtNumber = teamlineSlot.shirtNumber.orEmpty(),
                    isManual = squadPlayer == null && teamlineSlot.rawName.isNotBlank(),
                )
            }

            val captainSlot = teamline.captainSlot(side)?.takeIf { target ->
                slots.first { it.slotNumber == target }.isPopulated
            }

            // The undo stack starts empty, and the first unpopulated slot is preselected.
            return RapidTeamSelectionDraft(
                side = side,
                matchId = teamline.matchId.orEmpty(),
                squadPlayers = squadById,
                manager = manager,
                slots = slots,
                captainSlot = captainSlot,
                selectedTargetSlot = slots.firstOrNull { !it.isPopulated }?.slotNumber,
            )
        }

        /**
         * Blank names never match. When several squad players share a key, the first in squad
         * order is used, because groupBy keeps list order.
         */
        private fun matchSquadPlayer(
            displayName: String,
            byDisplayName: Map<String, List<SquadPlayer>>,
        ): SquadPlayer? {
            if (displayName.isBlank()) {
                return null
            }
            val key = displayName.normalizeKey()
            return byDisplayName[key]?.singleOrNull()
                ?: byDisplayName[key]?.firstOrNull()
        }

        /**
         * Lowercases the name and removes everything except a-z and 0-9. If displayName returns
         * "O'Brien" unchanged, the key is "obrien". Letters outside a-z, such as "é", are removed.
         */
        private fun String.normalizeKey(): String =
            MatchdayTeamlineNameFormatter.displayName(this)
                .lowercase()
                .replace(Regex("[^a-z0-9]"), "")
    }
}
