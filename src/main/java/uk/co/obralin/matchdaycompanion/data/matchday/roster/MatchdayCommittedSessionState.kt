package uk.co.obralin.matchdaycompanion.data.matchday.roster

/**
 * Committed matchday session snapshot: score, live roster and the action ids already used.
 */
data class MatchdayCommittedSessionState(
  val matchId: String = "",
  val homeScore: Int = 0,
  val awayScore: Int = 0,
  val roster: MatchdayLiveRoster = MatchdayLiveRoster(matchId = ""),
  val completedActionIds: Set<String> = emptySet(),
  val revision: Long = 0L,
) {
  /**
   * Reads through to the roster, so the two never hold separate histories.
   */
  val substitutionHistory: List<CommittedSubstitutionEvent>
    get() = roster.substitutionHistory

  /**
   * True only for ids already in completedActionIds.
   */
  fun isActionUsed(actionId: String): Boolean =
    actionId in completedActionIds
}
