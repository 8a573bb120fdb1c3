/*
 * Renders a single-choice player picker for one team: a team label, then, unless the squad is
 * empty, a row with a starters column and a substitutes column. Both columns get the same selected
 * slot number and callback. The click lambda only calls onPlayerSelected, so the highlight moves
 * only when the caller passes a new slot number back in. Option test tags come from
 * playerChoiceOptionTag, which tests can call to find a given slot.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySelectablePlayer
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamlineSquad
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Exact-one player choice laid out in two columns (starters | subs).
 */
@Composable
fun PlayerChoiceQuestionEditor(
    squad: MatchdayTeamlineSquad,
    teamLabel: String,
    selectedSlotNumber: Int?,
    onPlayerSelected: (MatchdaySelectablePlayer) -> Unit,
    onPitchTitle: String = "Starting 11",
    benchTitle: String = "Substitutes",
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_player_choice_editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = teamLabel,
            color = MatchdayColors.sectionLabel,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("matchday_workflow_player_team_label"),
        )
        // When the squad reports empty, neither the row nor its column tags are composed, so tests
        // looking for those tags find nothing.
        if (squad.isEmpty) {
            // An empty squad shows only the team label.
        } else {
            // Weight 1f on each column splits the width in half, whatever the number of players in
            // each list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("matchday_workflow_player_two_column"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PlayerChoiceColumn(
                    title = onPitchTitle,
                    players = squad.starters,
                    selectedSlotNumber = selectedSlotNumber,
                    onPlayerSelected = onPlayerSelected,
                    headingTag = "matchday_workflow_player_starters_heading",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("matchday_workflow_player_column_starters"),
                )
                PlayerChoiceColumn(
                    title = benchTitle,
                    players = squad.substitutes,
                    selectedSlotNumber = selectedSlotNumber,
                    onPlayerSelected = onPlayerSelected,
                    headingTag = "matchday_workflow_player_subs_heading",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("matchday_workflow_player_column_subs"),
                )
            }
        }
    }
}

/**
 * Draws one column. It holds no state and takes each row's enabled and selected look from the
 * player and the shared selectedSlotNumber.
 */
@Composable
private fun PlayerChoiceColumn(
    title: String,
    players: List<MatchdaySelectablePlayer>,
    selectedSlotNumber: Int?,
    onPlayerSelected: (MatchdaySelectablePlayer) -> Unit,
    headingTag: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The heading is uppercased, so the default "Starting 11" shows as "STARTING 11". The
        // passed tag lets tests tell the two headings apart.
        Text(
            text = title.uppercase(),
            color = MatchdayColors.sectionLabel,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.testTag(headingTag),
        )
        if (players.isEmpty()) {
            // An empty list shows one "None" line under the heading, and that column then has no
            // option tags.
            Text(
                text = "None",
                color = MatchdayColors.sectionLabel,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // A row is highlighted only when its slot number equals selectedSlotNumber and the
            // player is selectable. A null selection highlights nothing, and selectedSlotNumber 7
            // with a disabled slot-7 player gives NONE.
            players.forEach { player ->
                val selected = selectedSlotNumber == player.slotNumber && player.isSelectable
                // The click lambda is remembered per callback and player, so recomposing with the
                // same inputs hands the row the same lambda instance.
                MatchdayPlayerSelectionRow(
                    shirtNumber = player.shirtNumber,
                    displayName = player.rawName,
                    enabled = player.isSelectable,
                    selectedState = if (selected) {
                        MatchdayPlayerRowSelection.ORDINARY
                    } else {
                        MatchdayPlayerRowSelection.NONE
                    },
                    onClick = remember(onPlayerSelected, player) {
                        { onPlayerSelected(player) }
                    },
                    testTag = playerChoiceOptionTag(player.slotNumber),
                )
            }
        }
    }
}

/**
 * Tags are keyed only on slot number, so 4 gives "matchday_workflow_player_slot_4", and two
 * players sharing a slot number would share a tag.
 */
fun playerChoiceOptionTag(slotNumber: Int): String =
    "matchday_workflow_player_slot_$slotNumber"
