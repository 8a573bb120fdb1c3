/*
 * Holds both teams' roster states and the committed substitution history for one match, and
 * returns changed copies instead of mutating in place.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.roster

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

data class MatchdayLiveRoster(
  val matchId: String,
  val home: MatchdayTeamRosterState = MatchdayTeamRosterState(),
  val away: MatchdayTeamRosterState = MatchdayTeamRosterState(),
  val teamlineFingerprint: String = "",
  val substitutionHistory: List<CommittedSubstitutionEvent> = emptyList(),
) {
  fun roster(side: TeamlineSide): MatchdayTeamRosterState =
    when (side) {
      TeamlineSide.HOME -> home
      TeamlineSide.AWAY -> away
    }

  /**
   * Swaps only the chosen side's roster; the other side and history stay as they are.
   */
  fun withRoster(
    side: TeamlineSide,
    roster: MatchdayTeamRosterState,
  ): MatchdayLiveRoster =
    when (side) {
      TeamlineSide.HOME -> copy(home = roster)
      TeamlineSide.AWAY -> copy(away = roster)
    }

  /**
   * Replaces the whole list, so any earlier events to keep must be included.
   */
  fun withHistory(history: List<CommittedSubstitutionEvent>): MatchdayLiveRoster =
    copy(substitutionHistory = history)
}
