/*
 * Records a slot's prior assignment and prior captain slot so one change can be undone.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

data class RapidUndoEntry(
    val slotNumber: Int,
    val previous: RapidSlotAssignment,
    val previousCaptainSlot: Int?,
)
