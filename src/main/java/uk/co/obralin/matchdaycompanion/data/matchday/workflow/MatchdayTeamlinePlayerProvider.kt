/*
 * Turns a match teamline and its live roster into lists of players a user may pick for an event.
 * purposeFor maps an action and its question to a selection purpose. squad then walks the roster's
 * on-pitch and bench slots, looks each one up in the teamline, and lets the purpose decide which
 * players can be picked. playersFor flattens that squad into one list, starters first.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamRosterState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlinePlayerSlot
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/**
 * Derives selectable players from the live team roster state.
 */
object MatchdayTeamlinePlayerProvider {

    /**
     * Checks run in a fixed order and the first match wins: penalty role, then opponent, then
     * score effect, then goal action ids, otherwise EVENT_PLAYER.
     */
    fun purposeFor(
        scoreEffect: String?,
        actionId: String,
        questionSource: String? = null,
        placeholderToken: String? = null,
    ): MatchdayPlayerSelectionPurpose {
        // Both hints are trimmed and lowercased, so " OpponentTeam " equals opponentteam. A null
        // hint becomes empty and matches no check.
        val source = questionSource?.trim().orEmpty().lowercase()
        val placeholder = placeholderToken?.trim().orEmpty().lowercase()

        // For a penalty action, an opponent hint means the offender and an event hint means the
        // taker. With neither hint, the penalty falls through to the general checks below.
        if (actionId.equals("penaltyEvent", ignoreCase = true) ||
            actionId.equals("penalty", ignoreCase = true)
        ) {
            when {
                source == "opponentteam" || placeholder == "opponentplayer" ->
                    return MatchdayPlayerSelectionPurpose.PENALTY_OFFENDER

                source == "eventteam" || placeholder == "eventplayer" ->
                    return MatchdayPlayerSelectionPurpose.PENALTY_TAKER
            }
        }

        // This runs before the score effect check, so an opponent question on a scoring action
        // yields OPPONENT_PLAYER, not GOALSCORER.
        if (source == "opponentteam" || placeholder == "opponentplayer") {
            return MatchdayPlayerSelectionPurpose.OPPONENT_PLAYER
        }

        val effect = scoreEffect?.trim()?.lowercase().orEmpty()
        if (effect == "incrementhome" || effect == "incrementaway") {
            return MatchdayPlayerSelectionPurpose.GOALSCORER
        }
        // Catches goal actions whose score effect is missing or different.
        if (actionId.equals("goalHome", ignoreCase = true) ||
            actionId.equals("goalAway", ignoreCase = true)
        ) {
            return MatchdayPlayerSelectionPurpose.GOALSCORER
        }

        return MatchdayPlayerSelectionPurpose.EVENT_PLAYER
    }

    /**
     * Live matchday squad — uses roster state, falling back to the teamline when none is given.
     */
    fun squad(
        teamline: MatchTeamline,
        side: TeamlineSide,
        purpose: MatchdayPlayerSelectionPurpose,
        liveRoster: MatchdayTeamRosterState? = null,
    ): MatchdayTeamlineSquad {
        val roster = liveRoster ?: MatchdayTeamRosterState.fromTeamline(teamline, side)
        // Starters follow the roster's on-pitch slot order. Slots whose teamline entry is not
        // populated are dropped rather than shown empty.
        val starters = roster.onPitchSlots.mapNotNull { slotNumber ->
            teamline.slot(side, slotNumber).takeIf { it.isPopulated }?.toSelectable(
                purpose = purpose,
                onPitch = true,
                onBench = false,
            )
        }
        // A bench player already in substitutedOffSet cannot be picked for SUBSTITUTION_ON or
        // SUBSTITUTION, whatever the purpose's bench setting says. For other purposes, that
        // setting alone decides.
        val substitutes = roster.benchSlots.mapNotNull { slotNumber ->
            teamline.slot(side, slotNumber).takeIf { it.isPopulated }?.toSelectable(
                purpose = purpose,
                onPitch = false,
                onBench = true,
                forceUnselectable =
                    (purpose == MatchdayPlayerSelectionPurpose.SUBSTITUTION_ON ||
                        purpose == MatchdayPlayerSelectionPurpose.SUBSTITUTION) &&
                        roster.substitutedOffSet.contains(slotNumber),
            )
        }
        return MatchdayTeamlineSquad(starters = starters, substitutes = substitutes)
    }

    /**
     * Returns the same squad as squad(), flattened with starters ahead of substitutes.
     * Unselectable players stay in the list.
     */
    fun playersFor(
        teamline: MatchTeamline,
        side: TeamlineSide,
        purpose: MatchdayPlayerSelectionPurpose,
        liveRoster: MatchdayTeamRosterState? = null,
    ): List<MatchdaySelectablePlayer> =
        squad(teamline, side, purpose, liveRoster).allPlayers

    private fun TeamlinePlayerSlot.toSelectable(
        purpose: MatchdayPlayerSelectionPurpose,
        onPitch: Boolean,
        onBench: Boolean,
        forceUnselectable: Boolean = false,
    ): MatchdaySelectablePlayer {
        // forceUnselectable overrides everything. Otherwise the purpose decides by location, and a
        // player flagged neither on pitch nor on bench is never selectable.
        val selectable = when {
            forceUnselectable -> false
            onPitch -> purpose.onPitchAreSelectable
            onBench -> purpose.benchAreSelectable
            else -> false
        }
        // Slot flags such as starter and captain are copied as they are, while on-pitch and bench
        // come from the roster, so isStarter and isOnPitch are set independently.
        return MatchdaySelectablePlayer(
            side = side,
            slotNumber = slotNumber,
            shirtNumber = shirtNumber,
            rawName = rawName,
            displayName = MatchdayTeamlineNameFormatter.displayName(rawName),
            isStarter = isStarter,
            isSubstitute = isSubstitute,
            isCaptain = isCaptain,
            isGoalkeeper = isGoalkeeper,
            isTrialist = isTrialist,
            isSelectable = selectable,
            isOnPitch = onPitch,
            isOnBench = onBench,
        )
    }
}
