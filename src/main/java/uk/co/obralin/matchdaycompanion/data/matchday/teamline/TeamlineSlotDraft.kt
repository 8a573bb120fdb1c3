package uk.co.obralin.matchdaycompanion.data.matchday.teamline

/**
 * A teamline slot row; starter and substitute status are derived from [slotNumber].
 */
data class TeamlineSlotDraft(
    val slotNumber: Int,
    val rawName: String,
    val shirtNumber: String,
) {
    val isStarter: Boolean
        get() = slotNumber in TeamlinePlayerSlot.STARTER_RANGE
    val isSubstitute: Boolean
        get() = slotNumber in TeamlinePlayerSlot.SUBSTITUTE_RANGE
    /**
     * A name of only whitespace counts as empty, so that slot is not populated.
     */
    val isPopulated: Boolean
        get() = rawName.isNotBlank()
}
