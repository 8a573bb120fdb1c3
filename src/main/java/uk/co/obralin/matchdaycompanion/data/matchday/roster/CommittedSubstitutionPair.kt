/*
 * Links the vacated slot to the slot filled; display names are optional.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.roster

data class CommittedSubstitutionPair(
  val offSlotId: Int,
  val onSlotId: Int,
  val offDisplayName: String = "",
  val onDisplayName: String = "",
)
