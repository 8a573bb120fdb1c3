package uk.co.obralin.matchdaycompanion.data.matchday.roster

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/**
 * One committed substitution on a single side, holding its off/on [CommittedSubstitutionPair]s.
 */
data class CommittedSubstitutionEvent(
  val id: String,
  val committedAt: Long,
  val side: TeamlineSide,
  val pairs: List<CommittedSubstitutionPair>,
)
