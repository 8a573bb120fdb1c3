/*
 * Applies edits to a MatchTeamline without mutating it: each public call returns a new copy built
 * through the with* helpers, which each change one side's players, manager or captain slot. Names
 * and shirt numbers are trimmed and normalised on the way in. Captaincy lives in two places, the
 * side's captain slot number and a suffix on the captain's name added or removed through
 * MatchdayTeamlineNameFormatter. setCaptain, replaceSide, clearSlot and setSlot each bring the
 * number back into line after changing slots.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

/**
 * Pure helpers for teamline edits (partial updates, captain suffixes, side replace).
 */
object MatchTeamlineEditor {

    fun setSlot(
        teamline: MatchTeamline,
        side: TeamlineSide,
        slotNumber: Int,
        rawName: String,
        shirtNumber: String?,
    ): MatchTeamline {
        // An out-of-range number throws IllegalArgumentException here instead of reaching the slot
        // lookups.
        require(slotNumber in TeamlinePlayerSlot.SLOT_RANGE)
        // If the written slot is not populated, the trailing normaliseCaptainSlot drops a captain
        // number that points at it.
        return withSlot(
            teamline,
            side,
            slot = TeamlinePlayerSlot(
                side = side,
                slotNumber = slotNumber,
                rawName = rawName.trim(),
                shirtNumber = normalizeShirtNumber(shirtNumber),
            ),
        )
            .let { normaliseCaptainSlot(it, side) }
    }

    fun clearSlot(
        teamline: MatchTeamline,
        side: TeamlineSide,
        slotNumber: Int,
    ): MatchTeamline {
        require(slotNumber in TeamlinePlayerSlot.SLOT_RANGE)
        val cleared = withSlot(teamline, side, TeamlinePlayerSlot.empty(side, slotNumber))
        val captainSlot = cleared.captainSlot(side)
        // Only the stored captain number is reset; the other slots' names are left as they are.
        return if (captainSlot == slotNumber) {
            withCaptainSlot(cleared, side, null)
        } else {
            cleared
        }
    }

    fun replaceSide(
        teamline: MatchTeamline,
        side: TeamlineSide,
        starters: List<TeamlinePlayerWrite>,
        substitutes: List<TeamlinePlayerWrite>,
        manager: String? = null,
        captainSlot: Int? = null,
    ): MatchTeamline {
        // Starts from an empty side, so any slot not written below ends up empty and the previous
        // side is fully replaced.
        val slots = TeamlinePlayerSlot.emptySide(side).toMutableList()
        // Starters fill slots from 1 upward, and writes beyond MAX_STARTERS are dropped.
        starters.take(TeamlinePlayerSlot.MAX_STARTERS).forEachIndexed { index, write ->
            val slotNumber = index + 1
            slots[index] = TeamlinePlayerSlot(
                side = side,
                slotNumber = slotNumber,
                rawName = write.rawName.trim(),
                shirtNumber = normalizeShirtNumber(write.shirtNumber),
            )
        }
        substitutes.take(TeamlinePlayerSlot.MAX_SUBSTITUTES).forEachIndexed { index, write ->
            val slotNumber = 12 + index
            slots[slotNumber - 1] = TeamlinePlayerSlot(
                side = side,
                slotNumber = slotNumber,
                rawName = write.rawName.trim(),
                shirtNumber = normalizeShirtNumber(write.shirtNumber),
            )
        }

        var updated = withPlayers(teamline, side, slots)
        updated = withManager(updated, side, manager?.trim()?.takeIf { it.isNotEmpty() })
        return when {
            // An explicit captain is used only if it names a populated slot in range. Otherwise,
            // including when the target slot is empty, the captain is inferred below.
            captainSlot != null && captainSlot in TeamlinePlayerSlot.SLOT_RANGE && updated.slot(side, captainSlot).isPopulated ->
                setCaptain(updated, side, captainSlot)
            else -> {
                // Takes the first populated slot whose isCaptain is already set and records its
                // number without changing any names; the result is null when no slot qualifies.
                val inferred = updated.players(side).firstOrNull { it.isPopulated && it.isCaptain }?.slotNumber
                withCaptainSlot(updated, side, inferred)
            }
        }
    }

    fun clearSide(teamline: MatchTeamline, side: TeamlineSide): MatchTeamline =
        withCaptainSlot(
            withManager(
                withPlayers(teamline, side, TeamlinePlayerSlot.emptySide(side)),
                side,
                null,
            ),
            side,
            null,
        )

    /**
     * Keeps only the match id; both sides, managers and captains go back to empty.
     */
    fun clearAll(teamline: MatchTeamline): MatchTeamline =
        MatchTeamline.empty(matchId = teamline.matchId)

    fun setManager(
        teamline: MatchTeamline,
        side: TeamlineSide,
        manager: String?,
    ): MatchTeamline {
        val normalized = manager?.trim()?.takeIf { it.isNotEmpty() }
        return withManager(teamline, side, normalized)
    }

    fun setCaptain(
        teamline: MatchTeamline,
        side: TeamlineSide,
        slotNumber: Int?,
    ): MatchTeamline {
        if (slotNumber == null) {
            return clearCaptainMarkers(teamline, side)
        }
        // An out-of-range or empty target returns the teamline unchanged rather than throwing.
        if (slotNumber !in TeamlinePlayerSlot.SLOT_RANGE) return teamline
        if (!teamline.slot(side, slotNumber).isPopulated) return teamline
        return applyCaptainMarkers(teamline, side, slotNumber)
    }

    fun normalizeShirtNumber(shirtNumber: String?): String? {
        val trimmed = shirtNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val numeric = trimmed.toIntOrNull()
        return when {
            // Plain numbers in 1..99 lose padding, so " 07 " becomes "7". Values such as "0",
            // "100" or "12a" fall outside this case and are kept as trimmed.
            numeric != null && numeric in 1..99 -> numeric.toString()
            else -> trimmed
        }
    }

    private fun applyCaptainMarkers(
        teamline: MatchTeamline,
        side: TeamlineSide,
        captainSlot: Int,
    ): MatchTeamline {
        // Clearing first strips the suffix from every slot flagged as captain, so only the chosen
        // slot carries it. The slot is then read from the cleared copy, so the suffix is added to
        // the name as it stands after clearing.
        val cleared = clearCaptainMarkers(teamline, side)
        val slot = cleared.slot(side, captainSlot)
        val withMarker = withSlot(
            cleared,
            side,
            slot.copy(rawName = MatchdayTeamlineNameFormatter.withCaptainSuffix(slot.rawName)),
        )
        return withCaptainSlot(withMarker, side, captainSlot)
    }

    private fun clearCaptainMarkers(teamline: MatchTeamline, side: TeamlineSide): MatchTeamline {
        var updated = teamline
        // Loops over the original list but accumulates into updated; because withSlot replaces by
        // slot number, each earlier change carries into the next copy.
        teamline.players(side).forEach { slot ->
            if (slot.isCaptain) {
                updated = withSlot(
                    updated,
                    side,
                    slot.copy(rawName = MatchdayTeamlineNameFormatter.withoutCaptainSuffix(slot.rawName)),
                )
            }
        }
        return withCaptainSlot(updated, side, null)
    }

    fun withPlayers(teamline: MatchTeamline, side: TeamlineSide, players: List<TeamlinePlayerSlot>): MatchTeamline =
        when (side) {
            // copy() reruns the MatchTeamline init checks, so a list of the wrong size or order
            // throws here.
            TeamlineSide.HOME -> teamline.copy(homePlayers = players)
            TeamlineSide.AWAY -> teamline.copy(awayPlayers = players)
        }

    /**
     * Replacing by slot number keeps the list's order and size; a number with no match leaves the
     * list unchanged.
     */
    fun withSlot(teamline: MatchTeamline, side: TeamlineSide, slot: TeamlinePlayerSlot): MatchTeamline =
        withPlayers(
            teamline,
            side = side,
            players = teamline.players(side).map { existing ->
                if (existing.slotNumber == slot.slotNumber) slot else existing
            },
        )

    fun withManager(teamline: MatchTeamline, side: TeamlineSide, manager: String?): MatchTeamline =
        when (side) {
            TeamlineSide.HOME -> teamline.copy(homeManager = manager)
            TeamlineSide.AWAY -> teamline.copy(awayManager = manager)
        }

    fun withCaptainSlot(teamline: MatchTeamline, side: TeamlineSide, slotNumber: Int?): MatchTeamline =
        when (side) {
            TeamlineSide.HOME -> teamline.copy(homeCaptainSlot = slotNumber)
            TeamlineSide.AWAY -> teamline.copy(awayCaptainSlot = slotNumber)
        }

    // Clears the captain slot when it points at an empty slot.
    fun normaliseCaptainSlot(teamline: MatchTeamline, side: TeamlineSide): MatchTeamline {
        val captainSlot = teamline.captainSlot(side) ?: return teamline
        val slot = teamline.slot(side, captainSlot)
        return if (slot.isPopulated) teamline else withCaptainSlot(teamline, side, null)
    }
}
