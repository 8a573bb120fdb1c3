/*
 * Holds one side's substitution draft: a fixed snapshot of the committed roster, ordered off and
 * on slot selections, and pairs already accepted. workingRoster is rebuilt on every read by
 * applying pendingPairs to the snapshot, so eligibility checks see players moved by earlier pairs.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamRosterState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

data class MatchdaySubstitutionWorkflowState(
    val side: TeamlineSide,
    val committedRosterSnapshot: MatchdayTeamRosterState,
    val selectedOffSlotIds: List<Int> = emptyList(),
    val selectedOnSlotIds: List<Int> = emptyList(),
    val pendingPairs: List<MatchdaySubstitutionPair> = emptyList(),
) {
    /**
     * Nothing is cached, so each access re-applies all pending pairs.
     */
    val workingRoster: MatchdayTeamRosterState
        get() = MatchdayTeamRosterState.applying(
            pendingPairs.map { it.playerOffSlot to it.playerOnSlot },
            committedRosterSnapshot,
        )

    val hasBalancedSelection: Boolean
        get() = selectedOffSlotIds.isNotEmpty() && selectedOffSlotIds.size == selectedOnSlotIds.size

    val canContinueToPreview: Boolean
        get() = hasBalancedSelection || pendingPairs.isNotEmpty()

    /**
     * Both-empty and balanced selections both give null; only a count mismatch such as 2 off and 1
     * on gives the message.
     */
    val validationMessage: String?
        get() = when {
            selectedOffSlotIds.isEmpty() && selectedOnSlotIds.isEmpty() -> null
            selectedOffSlotIds.size != selectedOnSlotIds.size -> "Select the same number of players off and on."
            else -> null
        }

    val selectionCountLabel: String
        get() = "${selectedOffSlotIds.size} off • ${selectedOnSlotIds.size} on"
}
