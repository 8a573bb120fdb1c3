/*
 * Renders the substitution picker for one team. It asks MatchdayTeamlinePlayerProvider for the
 * squad of the workflow's side, drawn from the live working roster, and shows starters (going off)
 * beside substitutes (coming on). Selection state lives only in the workflow object: the editor
 * reads selectedOffSlotIds, selectedOnSlotIds, validationMessage and hasBalancedSelection, and
 * reports taps through the callbacks. The caller must therefore update the workflow before any
 * highlight changes on screen. Continue is gated on a balanced selection, and the undo button is
 * optional.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayPlayerSelectionPurpose
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySelectablePlayer
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySubstitutionWorkflowState
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamlinePlayerProvider
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Two-column editor for picking the players going off and coming on in a substitution.
 */
@Composable
fun SubstitutionSelectionEditor(
    teamLabel: String,
    teamline: MatchTeamline,
    workflow: MatchdaySubstitutionWorkflowState,
    onSelectOff: (MatchdaySelectablePlayer) -> Unit,
    onSelectOn: (MatchdaySelectablePlayer) -> Unit,
    onContinue: () -> Unit,
    canUndoLastCommitted: Boolean = false,
    onUndoLastCommitted: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The squad is built with the SUBSTITUTION purpose and the workflow's workingRoster, so the
    // columns reflect swaps already made in this workflow rather than only the imported teamline.
    val squad = MatchdayTeamlinePlayerProvider.squad(
        teamline = teamline,
        side = workflow.side,
        purpose = MatchdayPlayerSelectionPurpose.SUBSTITUTION,
        liveRoster = workflow.workingRoster,
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_substitution_editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = teamLabel,
            modifier = Modifier.testTag("matchday_workflow_sub_team_label"),
            style = MaterialTheme.typography.bodyMedium,
            color = MatchdayColors.sectionLabel,
        )
        // An empty squad replaces the columns and the validation message with an error hint, but
        // the undo and Continue buttons below are still drawn.
        if (squad.isEmpty) {
            Text(
                text = "No teamline players are available. Import lineups from Match Lineups.",
                modifier = Modifier.testTag("matchday_workflow_sub_empty"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("matchday_workflow_sub_two_column"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The on-pitch column marks picked rows with the PLAYER_OFF style and routes taps
                // to onSelectOff. The selected ids are turned into a set for the per-row
                // membership checks.
                SubstitutionColumn(
                    title = MatchdayPlayerSelectionPurpose.SUBSTITUTION.onPitchSectionTitle,
                    players = squad.starters,
                    selectedSlotIds = workflow.selectedOffSlotIds.toSet(),
                    selectedStyle = MatchdayPlayerRowSelection.PLAYER_OFF,
                    onToggle = onSelectOff,
                    tagPrefix = "off",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("matchday_workflow_sub_column_off"),
                )
                // The bench column mirrors the off column, using PLAYER_ON, onSelectOn and the
                // "on" tag prefix. Both columns take weight 1f, so they split the row width
                // equally.
                SubstitutionColumn(
                    title = MatchdayPlayerSelectionPurpose.SUBSTITUTION.benchSectionTitle,
                    players = squad.substitutes,
                    selectedSlotIds = workflow.selectedOnSlotIds.toSet(),
                    selectedStyle = MatchdayPlayerRowSelection.PLAYER_ON,
                    onToggle = onSelectOn,
                    tagPrefix = "on",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("matchday_workflow_sub_column_on"),
                )
            }
            // Validation text appears only when the workflow supplies a message, and only while
            // the squad is non-empty.
            workflow.validationMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.testTag("matchday_workflow_sub_validation"),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFE65100),
                )
            }
        }
        // Both the flag and a handler are required, so passing true with a null handler shows no
        // undo button.
        if (canUndoLastCommitted && onUndoLastCommitted != null) {
            OutlinedButton(
                onClick = onUndoLastCommitted,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("matchday_workflow_sub_undo_last_committed"),
            ) {
                Text("[undo] Undo last committed substitution")
            }
        }
        // The editor does no counting of its own; Continue is enabled exactly when the workflow
        // reports hasBalancedSelection.
        Button(
            onClick = onContinue,
            enabled = workflow.hasBalancedSelection,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .testTag("matchday_workflow_sub_continue"),
        ) {
            Text("Continue")
        }
    }
}

/**
 * Draws one titled column. It shows "None" when the list is empty, otherwise one selectable row
 * per player.
 */
@Composable
private fun SubstitutionColumn(
    title: String,
    players: List<MatchdaySelectablePlayer>,
    selectedSlotIds: Set<Int>,
    selectedStyle: MatchdayPlayerRowSelection,
    onToggle: (MatchdaySelectablePlayer) -> Unit,
    tagPrefix: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Locale.ROOT makes the uppercase title independent of the device language, for example
        // avoiding Turkish dotted-I rules.
        Text(
            text = title.uppercase(Locale.ROOT),
            style = MaterialTheme.typography.labelSmall,
            color = MatchdayColors.sectionLabel,
        )
        if (players.isEmpty()) {
            Text(
                text = "None",
                style = MaterialTheme.typography.bodySmall,
                color = MatchdayColors.sectionLabel,
            )
        } else {
            // A row is picked only if its slot is selected and the player is still selectable. For
            // example, slot 7 held in selectedSlotIds for a player who is not selectable renders
            // disabled and with NONE styling.
            players.forEach { player ->
                val isPicked = selectedSlotIds.contains(player.slotNumber) && player.isSelectable
                // The test tag joins the column prefix and slot number, for example
                // "matchday_workflow_sub_off_7", so rows can be told apart by column.
                MatchdayPlayerSelectionRow(
                    shirtNumber = player.shirtNumber,
                    displayName = player.displayName,
                    enabled = player.isSelectable,
                    selectedState = if (isPicked) selectedStyle else MatchdayPlayerRowSelection.NONE,
                    onClick = { onToggle(player) },
                    testTag = "matchday_workflow_sub_${tagPrefix}_${player.slotNumber}",
                )
            }
        }
    }
}
