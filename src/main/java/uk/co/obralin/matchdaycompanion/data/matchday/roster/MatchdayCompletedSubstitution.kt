package uk.co.obralin.matchdaycompanion.data.matchday.roster

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/**
 * One off/on swap on one side; a CommittedSubstitutionEvent can group several such pairs.
 */
data class MatchdayCompletedSubstitution(
  val id: String,
  /** Team that made the change */
  val side: TeamlineSide,
  /** Slot whose player left the field */
  val playerOffSlot: Int,
  /** Slot filled by the incoming player */
  val playerOnSlot: Int,
  /** Outgoing player name */
  val playerOffName: String,
  /** Incoming player name */
  val playerOnName: String,
)
