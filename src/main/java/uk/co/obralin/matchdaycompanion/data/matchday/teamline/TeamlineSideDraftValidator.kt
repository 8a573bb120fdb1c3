/*
 * Checks shirt numbers in a side draft and turns the draft into starter and substitute write
 * payloads for saving. validateShirts stops at the first bad slot. toWrites cleans up names and
 * shirt numbers before splitting the slots by role.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

object TeamlineSideDraftValidator {
    fun validateShirts(draft: TeamlineSideDraft): TeamlineShirtValidation {
        for (slot in draft.players) {
            val raw = slot.shirtNumber.trim()
            if (raw.isEmpty()) {
                continue
            }
            // Blank entries pass, and anything else must parse as an integer from 1 to 99. For
            // example, "0", "100" or "7a" each report their slot together with the trimmed text.
            val number = raw.toIntOrNull()
            if (number == null || number !in 1..99) {
                return TeamlineShirtValidation.Invalid(slot.slotNumber, raw)
            }
        }
        return TeamlineShirtValidation.Ok
    }

    /** Build persistence payloads in slot order. */
    fun toWrites(draft: TeamlineSideDraft): Pair<List<TeamlinePlayerWrite>, List<TeamlinePlayerWrite>> {
        val players = draft.players.map { slot ->
            val name = MatchdayTeamlineNameFormatter.normalizeWhitespace(slot.rawName)
            // A slot whose cleaned-up name is empty gets no shirt number, so a number left on an
            // empty slot is not written.
            val shirt = if (name.isEmpty()) {
                null
            } else {
                MatchTeamlineEditor.normalizeShirtNumber(slot.shirtNumber.trim().ifEmpty { null })
            }
            slot.copy(rawName = name, shirtNumber = shirt.orEmpty())
        }
        // Empty shirt strings turn back into null in both payload lists, which keep slot order.
        val starters = players
            .filter { it.isStarter }
            .map { slot ->
                TeamlinePlayerWrite(
                    rawName = slot.rawName,
                    shirtNumber = slot.shirtNumber.ifEmpty { null },
                )
            }
        val subs = players
            .filter { it.isSubstitute }
            .map { slot ->
                TeamlinePlayerWrite(
                    rawName = slot.rawName,
                    shirtNumber = slot.shirtNumber.ifEmpty { null },
                )
            }
        return starters to subs
    }
}
