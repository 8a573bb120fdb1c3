/*
 * Applies single edits to a side draft, and each one returns a new draft built by copying.
 * Captaincy is kept in two places: captainSlot and a suffix on the captain's raw name. The name,
 * clear and captain operations keep these two in step. The goalkeeper and trialist toggles add or
 * remove their own name suffixes and leave empty slots alone.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

/** Pure editing operations on [TeamlineSideDraft]. Caller handles persistence. */
object TeamlineSideDraftEditor {
    fun setPlayerName(
        draft: TeamlineSideDraft,
        slotNumber: Int,
        rawName: String,
    ): TeamlineSideDraft {
        var next = draft.withSlot(draft.slot(slotNumber).copy(rawName = rawName))
        // Blanking the captain's name also drops the captaincy, so captainSlot does not point at a
        // slot with no name.
        if (rawName.isBlank() && next.captainSlot == slotNumber) {
            next = next.copy(captainSlot = null)
        }
        return next
    }

    /**
     * The text is stored exactly as typed, and TeamlineSideDraftValidator checks it only at save
     * time.
     */
    fun setShirtNumber(
        draft: TeamlineSideDraft,
        slotNumber: Int,
        shirtNumber: String,
    ): TeamlineSideDraft = draft.withSlot(
        draft.slot(slotNumber).copy(shirtNumber = shirtNumber),
    )

    fun setManager(draft: TeamlineSideDraft, manager: String): TeamlineSideDraft =
        draft.copy(manager = manager)

    /**
     * Resets the slot's name and shirt to empty strings rather than to the values that were
     * loaded.
     */
    fun clearSlot(draft: TeamlineSideDraft, slotNumber: Int): TeamlineSideDraft {
        val cleared = TeamlineSlotDraft(slotNumber = slotNumber, rawName = "", shirtNumber = "")
        var next = draft.withSlot(cleared)
        if (next.captainSlot == slotNumber) {
            next = next.copy(captainSlot = null)
        }
        return next
    }

    fun setCaptain(draft: TeamlineSideDraft, slotNumber: Int?): TeamlineSideDraft {
        var next = draft
        // The old captain's name loses its suffix before any branch below returns, so passing null
        // just removes the captaincy.
        next.captainSlot?.let { previous ->
            val old = next.slot(previous)
            next = next.withSlot(
                old.copy(
                    rawName = MatchdayTeamlineNameFormatter.withoutCaptainSuffix(old.rawName),
                ),
            )
        }
        if (slotNumber == null) {
            return next.copy(captainSlot = null)
        }
        // Only starter slots can hold the captaincy; a substitute or out-of-range number ends with
        // no captain instead of failing.
        if (slotNumber !in TeamlinePlayerSlot.STARTER_RANGE) {
            return next.copy(captainSlot = null)
        }
        val target = next.slot(slotNumber)
        // Example: if slot 3 is captain and slot 5 is empty, setCaptain(draft, 5) removes the
        // suffix from slot 3 and leaves captainSlot null.
        if (!target.isPopulated) {
            return next.copy(captainSlot = null)
        }
        return next.withSlot(
            target.copy(
                rawName = MatchdayTeamlineNameFormatter.withCaptainSuffix(target.rawName),
            ),
        ).copy(captainSlot = slotNumber)
    }

    fun toggleGoalkeeper(draft: TeamlineSideDraft, slotNumber: Int): TeamlineSideDraft {
        val slot = draft.slot(slotNumber)
        if (!slot.isPopulated) {
            return draft
        }
        // The same call adds the suffix when it is missing and removes it when it is present, so
        // calling it twice restores the name.
        val updated = if (MatchdayTeamlineNameFormatter.isGoalkeeper(slot.rawName)) {
            MatchdayTeamlineNameFormatter.withoutGoalkeeperSuffix(slot.rawName)
        } else {
            MatchdayTeamlineNameFormatter.withGoalkeeperSuffix(slot.rawName)
        }
        return draft.withSlot(slot.copy(rawName = updated))
    }

    fun toggleTrialist(draft: TeamlineSideDraft, slotNumber: Int): TeamlineSideDraft {
        val slot = draft.slot(slotNumber)
        if (!slot.isPopulated) {
            return draft
        }
        val updated = if (MatchdayTeamlineNameFormatter.isTrialist(slot.rawName)) {
            MatchdayTeamlineNameFormatter.withoutTrialistSuffix(slot.rawName)
        } else {
            MatchdayTeamlineNameFormatter.withTrialistSuffix(slot.rawName)
        }
        return draft.withSlot(slot.copy(rawName = updated))
    }
}
