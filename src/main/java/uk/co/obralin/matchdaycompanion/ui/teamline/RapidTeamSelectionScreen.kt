/*
 * Shows a two-column team selector for one side of a match. The squad loaded by
 * PlayersJsonRepository is on the left, and lineup slots 1 to 18 are on the right. A
 * LaunchedEffect loads the players and builds a RapidTeamSelectionDraft; until that succeeds, only
 * a status message and Cancel are shown. Every tap, text edit, undo or manual entry replaces the
 * draft state with the value returned by a method on the current draft, and recomposition redraws
 * both columns from it. Done passes toTeamlineSideDraft() to onDone, while Cancel and system back
 * call onCancel.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.squad.PlayersJsonRepository
import uk.co.obralin.matchdaycompanion.data.matchday.squad.RapidSlotAssignment
import uk.co.obralin.matchdaycompanion.data.matchday.squad.RapidTeamSelectionDraft
import uk.co.obralin.matchdaycompanion.data.matchday.squad.SquadPlayer
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

@Composable
fun RapidTeamSelectionScreen(
    side: TeamlineSide,
    teamline: MatchTeamline,
    onDone: (TeamlineSideDraft) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The repository is remembered without keys, so one instance is built per composition and
    // reused across side or match changes.
    val repository = remember { PlayersJsonRepository(context) }

    // The draft is keyed on side and matchId, so switching either resets it to null. The loading
    // view then shows until the effect below builds a new draft.
    var draft by remember(side, teamline.matchId) {
        mutableStateOf<RapidTeamSelectionDraft?>(null)
    }
    // The error, dialog flag and typed manual name are not keyed, so they survive a change of side
    // or match.
    var loadError by remember { mutableStateOf<String?>(null) }
    var showManualDialog by remember { mutableStateOf(false) }
    var manualName by remember { mutableStateOf("") }

    // This effect is keyed on the whole teamline, not just matchId. Any new teamline value reruns
    // the load and rebuilds the draft from scratch, replacing edits made so far.
    LaunchedEffect(side, teamline) {
        repository.loadPlayers()
            .onSuccess { players ->
                draft = RapidTeamSelectionDraft.from(teamline, side, players)
                // A successful load clears any earlier error text.
                loadError = null
            }
            .onFailure { error ->
                loadError = error.message ?: "Could not load players.json"
                // Clearing the draft on failure keeps the screen on the status view, which now
                // shows the error instead of the loading text.
                draft = null
            }
    }

    // This is registered before the early return, so back also cancels while loading or after a
    // failed load.
    BackHandler(onBack = onCancel)

    // The delegated state is copied into a local val so it can be smart-cast to non-null. Every
    // callback below acts on the draft from this composition.
    val current = draft
    if (current == null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp)
                .testTag("rapid_team_selection"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Before any result, loadError is null and the loading text shows; after a failure,
            // draft stays null and the error message shows here.
            Text(loadError ?: "Loading squad…")
            TextButton(onClick = onCancel, modifier = Modifier.testTag("rapid_team_cancel")) {
                Text("Cancel")
            }
        }
        // Everything below runs only once a draft exists.
        return
    }

    // Dismissing the dialog only hides it; manualName keeps its text for the next opening. Only
    // Assign clears it.
    if (showManualDialog) {
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            title = { Text("Enter Name") },
            text = {
                OutlinedTextField(
                    value = manualName,
                    onValueChange = { manualName = it },
                    label = { Text("Player name") },
                    modifier = Modifier.testTag("rapid_team_manual_name"),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        draft = current.assignManualPlayer(manualName, true)
                        manualName = ""
                        showManualDialog = false
                    },
                    enabled = manualName.isNotBlank()
                ) {
                    Text("Assign")
                }
            },
            dismissButton = {
                TextButton(onClick = { showManualDialog = false }) {
                    Text("Cancel")
                }
            }
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground)
            .testTag("rapid_team_selection"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onCancel, modifier = Modifier.testTag("rapid_team_cancel")) {
                Text("Cancel")
            }
            Text(
                text = "TEAM SELECTOR",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("rapid_team_title")
            )
            TextButton(
                onClick = {
                    onDone(current.toTeamlineSideDraft())
                },
                modifier = Modifier.testTag("rapid_team_done")
            ) {
                Text("Done")
            }
        }

        HorizontalDivider()

        // weight(1f) gives this row all height left below the header and divider.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The 0.4 and 0.6 weights split the width 40/60 between the squad and lineup columns.
            Column(
                modifier = Modifier
                    .weight(0.4f)
                    .fillMaxHeight()
                    .padding(8.dp)
                    .testTag("rapid_team_squad_column")
            ) {
                Text(
                    text = "Squad",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Both counts come from the draft, so the available figure changes as players are
                // assigned or undone.
                Text(
                    text = "Available: ${current.availableCount} / ${current.totalSquadCount}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .testTag("rapid_team_available_count")
                )
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Player ids are the lazy-list keys and must be unique, because Compose
                    // rejects duplicate keys in one lazy list.
                    items(current.availableSquadPlayers, key = { it.id }) { player ->
                        SquadPlayerItem(
                            player = player,
                            draft = current,
                            onDraftChange = { draft = it }
                        )
                    }
                }
            }

            // This 1dp wide, full-height spacer is drawn as the vertical divider between the
            // columns.
            Spacer(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))

            // The lineup column scrolls because the manager field, 18 slot rows and the manual
            // entry button can exceed the screen height.
            Column(
                modifier = Modifier
                    .weight(0.6f)
                    .fillMaxHeight()
                    .padding(8.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("rapid_team_lineup_column")
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Lineup",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    TextButton(
                        onClick = { draft = current.undo() },
                        enabled = current.undoStack.isNotEmpty(),
                        modifier = Modifier.testTag("rapid_team_undo")
                    ) {
                        Text("Undo")
                    }
                }

                Text("Manager", style = MaterialTheme.typography.labelLarge)
                OutlinedTextField(
                    value = current.manager,
                    onValueChange = { draft = current.withManager(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .testTag("rapid_team_manager"),
                    singleLine = true
                )

                Text("Team", style = MaterialTheme.typography.labelLarge)
                // Slots 1 to 11 form the team. A captain radio appears only on populated slots,
                // and a slot counts as captain when its number equals captainSlot.
                current.slots.filter { it.slotNumber in 1..11 }.forEach { slot ->
                    LineupSlotRow(
                        assignment = slot,
                        isTarget = current.selectedTargetSlot == slot.slotNumber,
                        isCaptain = current.captainSlot == slot.slotNumber,
                        showCaptain = slot.isPopulated,
                        onSelectEmpty = {
                            draft = current.selectTargetSlot(slot.slotNumber)
                        },
                        onToggleCaptain = {
                            draft = current.toggleCaptain(slot.slotNumber)
                        }
                    )
                }

                Spacer(Modifier.height(8.dp))
                Text("Substitutes", style = MaterialTheme.typography.labelLarge)
                // Slots 12 to 18 are substitutes. They get no captain control, so onToggleCaptain
                // is a no-op. Slots outside 1 to 18 are rendered by neither filter.
                current.slots.filter { it.slotNumber in 12..18 }.forEach { slot ->
                    LineupSlotRow(
                        assignment = slot,
                        isTarget = current.selectedTargetSlot == slot.slotNumber,
                        isCaptain = false,
                        showCaptain = false,
                        onSelectEmpty = {
                            draft = current.selectTargetSlot(slot.slotNumber)
                        },
                        onToggleCaptain = {}
                    )
                }

                Spacer(Modifier.height(12.dp))
                // This only opens the dialog; the name is assigned when Assign is pressed there.
                TextButton(
                    onClick = { showManualDialog = true },
                    modifier = Modifier.testTag("rapid_team_manual_entry")
                ) {
                    Text("ENTER NAME")
                }
            }
        }
    }
}

/**
 * One squad row. Tapping it assigns the player to the target slot, or the next empty one.
 */
@Composable
private fun SquadPlayerItem(
    player: SquadPlayer,
    draft: RapidTeamSelectionDraft,
    onDraftChange: (RapidTeamSelectionDraft) -> Unit
) {
    // clickable comes before padding, so the touch area includes the padded space around the name.
    Text(
        text = player.displayName,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDraftChange(draft.assignSquadPlayer(player.id)) }
            .padding(horizontal = 2.dp, vertical = 6.dp)
            .testTag("rapid_squad_player_${player.id}")
    )
}

/**
 * Draws one lineup slot as its number, the player name or a dash, and an optional captain radio.
 * Only empty slots respond to row taps, by calling onSelectEmpty. A populated row reacts only
 * through its radio button.
 */
@Composable
private fun LineupSlotRow(
    assignment: RapidSlotAssignment,
    isTarget: Boolean,
    isCaptain: Boolean,
    showCaptain: Boolean,
    onSelectEmpty: () -> Unit,
    onToggleCaptain: () -> Unit
) {
    // The primary border marks the selected target only while that slot is still empty. Once
    // filled, the border turns transparent even if the slot number still matches the target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (isTarget && !assignment.isPopulated) MaterialTheme.colorScheme.primary else Color.Transparent)
            .then(
                if (!assignment.isPopulated) {
                    Modifier.clickable(onClick = onSelectEmpty)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 2.dp, vertical = 4.dp)
            .testTag("rapid_lineup_slot_${assignment.slotNumber}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "${assignment.slotNumber}.",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.width(28.dp)
        )
        // The dash stands in for displayName on empty slots, and the dimmer onSurfaceVariant
        // colour marks them as unfilled.
        Text(
            text = if (assignment.isPopulated) assignment.displayName else "—",
            style = MaterialTheme.typography.bodyMedium,
            color = if (assignment.isPopulated) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.weight(1f)
        )
        // showCaptain is passed as false for substitutes and for empty team slots, so the radio
        // exists only on filled team slots.
        if (showCaptain) {
            RadioButton(
                selected = isCaptain,
                onClick = onToggleCaptain,
                modifier = Modifier.testTag("rapid_captain_${assignment.slotNumber}")
            )
        }
    }
}
