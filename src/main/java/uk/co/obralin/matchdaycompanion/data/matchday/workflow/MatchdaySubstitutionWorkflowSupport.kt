/*
 * Pure transitions for the substitution workflow: each function takes a state and returns a new
 * copy, never mutating it. A caller starts with begin, builds a selection with toggleOff and
 * toggleOn, then either appends pairs with addCurrentPair or replaces them with finalizeSelection,
 * and reads the result with toSelection. Eligibility is judged against workingRoster, so a player
 * brought on by a pending pair can later be chosen to go off. Off and on selections are paired by
 * position.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamRosterState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

object MatchdaySubstitutionWorkflowSupport {
    fun begin(
        side: TeamlineSide,
        committedRoster: MatchdayTeamRosterState,
    ): MatchdaySubstitutionWorkflowState =
        MatchdaySubstitutionWorkflowState(
            side = side,
            committedRosterSnapshot = committedRoster,
        )

    fun toggleOff(
        state: MatchdaySubstitutionWorkflowState,
        slot: Int,
    ): MatchdaySubstitutionWorkflowState {
        // Ineligible slots are ignored silently; the unchanged state is returned with no error.
        if (slot !in state.workingRoster.onPitchSlots) return state
        return state.copy(
            selectedOffSlotIds = toggleOrdered(state.selectedOffSlotIds, slot),
        )
    }

    fun toggleOn(
        state: MatchdaySubstitutionWorkflowState,
        slot: Int,
    ): MatchdaySubstitutionWorkflowState {
        val roster = state.workingRoster
        // A bench slot is also refused if it is in substitutedOffSet.
        if (slot !in roster.benchSlots || slot in roster.substitutedOffSet) return state
        return state.copy(
            selectedOnSlotIds = toggleOrdered(state.selectedOnSlotIds, slot),
        )
    }

    /**
     * Replaces pendingPairs with the pairs from the current selection and keeps the selection
     * lists; addCurrentPair instead appends and clears them.
     */
    fun finalizeSelection(
        state: MatchdaySubstitutionWorkflowState,
        teamline: MatchTeamline,
    ): Result<MatchdaySubstitutionWorkflowState> {
        if (!state.hasBalancedSelection) {
            // validationMessage is null when both lists are empty, so the fallback text covers
            // that case.
            return Result.failure(IllegalStateException(state.validationMessage ?: "Select the same number of players off and on."))
        }
        val pairs = buildPairs(state, teamline)
            ?: return Result.failure(IllegalStateException("Could not build substitution pairs"))
        return Result.success(state.copy(pendingPairs = pairs))
    }

    fun clearSelection(state: MatchdaySubstitutionWorkflowState): MatchdaySubstitutionWorkflowState =
        state.copy(
            selectedOffSlotIds = emptyList(),
            selectedOnSlotIds = emptyList(),
            pendingPairs = emptyList(),
        )

    fun toSelection(state: MatchdaySubstitutionWorkflowState): MatchdaySubstitutionSelection =
        MatchdaySubstitutionSelection(state.side, state.pendingPairs)

    /**
     * Removes the slot if present, otherwise appends it, keeping click order because pairing is
     * positional: [3, 7] toggling 3 gives [7], then toggling 5 gives [7, 5].
     */
    private fun toggleOrdered(selection: List<Int>, slot: Int): List<Int> {
        val index = selection.indexOf(slot)
        return if (index >= 0) {
            selection.toMutableList().apply { removeAt(index) }
        } else {
            selection + slot
        }
    }

    fun buildPairs(
        state: MatchdaySubstitutionWorkflowState,
        teamline: MatchTeamline,
    ): List<MatchdaySubstitutionPair>? {
        if (!state.hasBalancedSelection) return null
        val pairs = mutableListOf<MatchdaySubstitutionPair>()

        // zip matches by index, so off[0] goes with on[0]; the lists are equal in size here, so
        // nothing is dropped. One invalid pair makes the whole build return null and its reason
        // text is discarded.
        state.selectedOffSlotIds.zip(state.selectedOnSlotIds).forEach { (offSlot, onSlot) ->
            if (validatePair(state, offSlot, onSlot, teamline, pairs) != null) return null
            val offPlayer = teamline.slot(state.side, offSlot)
            val onPlayer = teamline.slot(state.side, onSlot)
            pairs += MatchdaySubstitutionPair(
                playerOffSlot = offSlot,
                playerOnSlot = onSlot,
                playerOffDisplayName = MatchdayTeamlineNameFormatter.displayName(offPlayer.rawName),
                playerOnDisplayName = MatchdayTeamlineNameFormatter.displayName(onPlayer.rawName),
                playerOffShirt = offPlayer.shirtNumber,
                playerOnShirt = onPlayer.shirtNumber,
            )
        }
        return pairs
    }

    /**
     * Returns the message of the first rule that fails, checked in the order below, or null when
     * the pair is valid.
     */
    fun validatePair(
        state: MatchdaySubstitutionWorkflowState,
        offSlot: Int,
        onSlot: Int,
        teamline: MatchTeamline,
        alreadyBuilt: List<MatchdaySubstitutionPair> = emptyList(),
    ): String? {
        if (offSlot == onSlot) return "Player off and on must differ"

        val roster = state.workingRoster
        if (offSlot !in roster.onPitchSlots) return "Player going off must be on the pitch"
        if (onSlot !in roster.benchSlots) return "Player coming on must be on the bench"
        if (onSlot in roster.substitutedOffSet) return "That player has already been substituted off"

        // Names are trimmed first, so a whitespace-only name counts as missing.
        val offName = teamline.slot(state.side, offSlot).rawName.trim()
        val onName = teamline.slot(state.side, onSlot).rawName.trim()
        if (offName.isEmpty() || onName.isEmpty()) return "Players must have names"

        // alreadyBuilt holds only pairs from the current build; earlier pending pairs are seen
        // only through workingRoster. A slot used on either side of a built pair is blocked on
        // either side of the new one.
        val usedOffSlots = alreadyBuilt.map { it.playerOffSlot }.toSet()
        val usedOnSlots = alreadyBuilt.map { it.playerOnSlot }.toSet()
        if (offSlot in usedOffSlots || offSlot in usedOnSlots || onSlot in usedOffSlots || onSlot in usedOnSlots) {
            return "Player already used in this substitution set"
        }
        return null
    }

    @Deprecated(
        message = "Use toggleOff",
        replaceWith = ReplaceWith("toggleOff(state, slot)"),
    )
    fun selectOff(
        state: MatchdaySubstitutionWorkflowState,
        slot: Int,
    ): MatchdaySubstitutionWorkflowState = toggleOff(state, slot)

    @Deprecated(
        message = "Use toggleOn",
        replaceWith = ReplaceWith("toggleOn(state, slot)"),
    )
    fun selectOn(
        state: MatchdaySubstitutionWorkflowState,
        slot: Int,
    ): MatchdaySubstitutionWorkflowState = toggleOn(state, slot)

    /**
     * Clearing the selection after appending lets the next batch be picked against the updated
     * working roster.
     */
    fun addCurrentPair(
        state: MatchdaySubstitutionWorkflowState,
        teamline: MatchTeamline,
    ): Result<MatchdaySubstitutionWorkflowState> {
        if (!state.hasBalancedSelection) {
            return Result.failure(IllegalStateException(state.validationMessage ?: "Select the same number of players off and on."))
        }
        val pairs = buildPairs(state, teamline)
            ?: return Result.failure(IllegalStateException("Could not build substitution pairs"))
        return Result.success(
            state.copy(
                selectedOffSlotIds = emptyList(),
                selectedOnSlotIds = emptyList(),
                pendingPairs = state.pendingPairs + pairs,
            ),
        )
    }

    /**
     * Drops only the last pair, even when one addCurrentPair call appended several; the selection
     * is cleared in both cases.
     */
    fun undoLatest(state: MatchdaySubstitutionWorkflowState): MatchdaySubstitutionWorkflowState {
        if (state.pendingPairs.isEmpty()) return state.copy(selectedOffSlotIds = emptyList(), selectedOnSlotIds = emptyList())
        return state.copy(
            selectedOffSlotIds = emptyList(),
            selectedOnSlotIds = emptyList(),
            pendingPairs = state.pendingPairs.dropLast(1),
        )
    }

    /**
     * Unlike clearSelection, pending pairs are kept.
     */
    fun clearDraft(state: MatchdaySubstitutionWorkflowState): MatchdaySubstitutionWorkflowState =
        state.copy(
            selectedOffSlotIds = emptyList(),
            selectedOnSlotIds = emptyList(),
        )
}
