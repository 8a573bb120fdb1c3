/*
 * Models one numbered slot in one side's 18-slot teamline: slots 1–11 are starters and 12–18 are
 * substitutes. Only `rawName` is stored. The display name and the captain, goalkeeper and trialist
 * flags are worked out from it on every read, through `MatchdayTeamlineNameFormatter`.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

data class TeamlinePlayerSlot(
    val side: TeamlineSide,
    val slotNumber: Int,
    val rawName: String = "",
    val shirtNumber: String? = null,
) {
    init {
        // Slot 0 or 19 throws `IllegalArgumentException`, so even empty slots need a valid number.
        require(slotNumber in SLOT_RANGE) { "slotNumber must be in $SLOT_RANGE, was $slotNumber" }
    }

    val slotKey: String
        get() = "${side.slotKeyPrefix}$slotNumber"

    val isStarter: Boolean
        get() = slotNumber in STARTER_RANGE

    val isSubstitute: Boolean
        get() = slotNumber in SUBSTITUTE_RANGE

    /**
     * A name of only spaces counts as empty.
     */
    val isPopulated: Boolean
        get() = rawName.isNotBlank()

    val displayName: String
        get() = MatchdayTeamlineNameFormatter.displayName(rawName)

    val isCaptain: Boolean
        get() = MatchdayTeamlineNameFormatter.isCaptain(rawName)

    val isGoalkeeper: Boolean
        get() = MatchdayTeamlineNameFormatter.isGoalkeeper(rawName)

    val isTrialist: Boolean
        get() = MatchdayTeamlineNameFormatter.isTrialist(rawName)

    fun cleared(): TeamlinePlayerSlot = copy(rawName = "", shirtNumber = null)

    companion object {
        const val MAX_STARTERS = 11

        const val MAX_SUBSTITUTES = 7

        val SLOT_RANGE = 1..18

        val STARTER_RANGE = 1..MAX_STARTERS

        // Starts at 12 and ends at `SLOT_RANGE`'s 18, so the two ranges split the slots with no
        // gap or overlap; 11 + 7 = 18.
        val SUBSTITUTE_RANGE = (MAX_STARTERS + 1)..18

        fun empty(side: TeamlineSide, slotNumber: Int): TeamlinePlayerSlot =
            TeamlinePlayerSlot(side = side, slotNumber = slotNumber)

        fun emptySide(side: TeamlineSide): List<TeamlinePlayerSlot> =
            SLOT_RANGE.map { empty(side, it) }
    }
}
