/*
 * Renders a full-screen editor for one side's lineup draft: a manager field, starter rows with a
 * captain radio column, substitute rows, and an optional validation message. The screen keeps no
 * copy of the draft. Each edit passes the current draft through a TeamlineSideDraftEditor function
 * and hands the result to onDraftChange, so the caller must pass the new draft back in before the
 * fields show the change. Leaving by the back gesture goes through a dirty check that may open a
 * discard dialog, while Done calls onDone directly with no check. Private helpers supply the row
 * layouts, a round clear button and transparent text-field colors.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraftEditor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSlotDraft
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Stateless apart from the dialog flag: isDirty and validationMessage are computed by the caller
 * and only displayed or consulted here, and every edit callback builds a new draft from the draft
 * of the current composition.
 */
@Composable
fun TeamlineSideEditorScreen(
    draft: TeamlineSideDraft,
    isDirty: Boolean,
    validationMessage: String?,
    onDraftChange: (TeamlineSideDraft) -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Any side other than TeamlineSide.HOME gets the away title.
    val lineupTitle = if (draft.side == TeamlineSide.HOME) "HOME LINEUP" else "AWAY LINEUP"

    // Shared by the back handler: with isDirty false, onCancel runs at once; with isDirty true,
    // only the dialog flag is set, and onCancel waits for the user to press Discard.
    fun requestLeave() {
        if (isDirty) {
            showLeaveDialog = true
        } else {
            onCancel()
        }
    }

    // Enabled unconditionally, so the system back action never leaves this screen by itself; it
    // always routes through requestLeave and its dirty check.
    BackHandler(enabled = true) { requestLeave() }

    // Tapping outside the dialog or pressing Keep editing only clears the flag, so the draft and
    // the screen stay as they were.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLeaveDialog = false
                        onCancel()
                    },
                ) {
                    // The click handler clears the flag before calling onCancel, so the dialog is
                    // not shown again if this composable stays on screen; dropping the unsaved
                    // draft is left to the caller.
                    Text("Discard")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) {
                    Text("Keep editing")
                }
            },
            title = { Text("Leave lineup?") },
            text = { Text("You have unsaved changes.") },
        )
    }

    // imePadding shrinks the column by the keyboard height, so the scrollable area below can still
    // reach its last rows while typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground)
            .imePadding()
            .testTag("manual_lineup_screen"),
    ) {
        // The title takes weight 1f, which pushes the Done button to the end of the header row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = lineupTitle,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // onDone is called whatever isDirty or validationMessage hold; deciding whether the
            // draft may be accepted is the caller's job.
            TextButton(
                onClick = onDone,
                modifier = Modifier.testTag("manual_lineup_done"),
            ) {
                Text("Done", fontWeight = FontWeight.SemiBold)
            }
        }

        // weight(1f) gives the scroll area the height left under the header, which verticalScroll
        // needs as a bound. The two paddings add up, giving 8dp at the top and 32dp at the bottom
        // inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Manager",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = MatchdayColors.sectionLabel,
            )
            // Clearing writes an empty string through setManager rather than using a separate
            // clear operation.
            ManagerRow(
                value = draft.manager,
                onValueChange = { onDraftChange(TeamlineSideDraftEditor.setManager(draft, it)) },
                onClear = { onDraftChange(TeamlineSideDraftEditor.setManager(draft, "")) },
            )

            // Bottom alignment lines up the baselines of the larger Team label and the smaller
            // Captain label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = "Team",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MatchdayColors.sectionLabel,
                )
                // The 56dp width matches the captain box in ManualPlayerRow, so this header sits
                // directly above the radio column.
                Text(
                    text = "Captain",
                    modifier = Modifier
                        .width(56.dp)
                        .testTag("captain_column_header"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MatchdayColors.sectionLabel,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MatchdayColors.lineupTeamBand)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .testTag("manual_starters_section"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Starters keep their order from draft.players. Only the starter whose slotNumber
                // equals captainSlot shows a selected radio; if captainSlot matches no starter,
                // none is selected.
                for (slot in draft.players.filter { it.isStarter }) {
                    ManualPlayerRow(
                        slot = slot,
                        isCaptain = draft.captainSlot == slot.slotNumber,
                        showCaptainControl = true,
                        onNameChange = {
                            onDraftChange(TeamlineSideDraftEditor.setPlayerName(draft, slot.slotNumber, it))
                        },
                        onCaptainSelect = {
                            if (slot.isPopulated) {
                                // This guard repeats the radio's enabled state, so even a stray
                                // click never makes an unpopulated slot captain.
                                onDraftChange(TeamlineSideDraftEditor.setCaptain(draft, slot.slotNumber))
                            }
                        },
                        onClear = {
                            onDraftChange(TeamlineSideDraftEditor.clearSlot(draft, slot.slotNumber))
                        },
                    )
                }
            }

            Text(
                text = "Substitutes",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = MatchdayColors.sectionLabel,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MatchdayColors.lineupSubsBand)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .testTag("manual_subs_section"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Substitutes get no captain radio and a no-op captain callback, but they keep the
                // same name and clear behaviour as starters.
                for (slot in draft.players.filter { it.isSubstitute }) {
                    ManualPlayerRow(
                        slot = slot,
                        isCaptain = false,
                        showCaptainControl = false,
                        onNameChange = {
                            onDraftChange(TeamlineSideDraftEditor.setPlayerName(draft, slot.slotNumber, it))
                        },
                        onCaptainSelect = {},
                        onClear = {
                            onDraftChange(TeamlineSideDraftEditor.clearSlot(draft, slot.slotNumber))
                        },
                    )
                }
            }

            // Shown as the last item of the scrolled content, and only while the message is
            // non-null, so in a long list the user may need to scroll down to see it.
            validationMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.testTag("manual_validation_message"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The clear button appears only when the value has a non-whitespace character; a value of "  "
 * shows no button but stays in the field.
 */
@Composable
private fun ManagerRow(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MatchdayColors.lineupManagerBand)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("manual_manager_row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription makes the icon decorative, so screen readers skip it.
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = null,
            tint = MatchdayColors.sectionLabel,
        )
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Name") },
            singleLine = true,
            colors = lineupFieldColors(),
        )
        if (value.isNotBlank()) {
            ClearCircleButton(onClick = onClear, contentDescription = "Clear manager")
        }
    }
}

/**
 * Each row's test tag carries its slot number; slot 7, for example, gets "manual_player_row_7".
 */
@Composable
private fun ManualPlayerRow(
    slot: TeamlineSlotDraft,
    isCaptain: Boolean,
    showCaptainControl: Boolean,
    onNameChange: (String) -> Unit,
    onCaptainSelect: () -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("manual_player_row_${slot.slotNumber}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MatchdayColors.sectionLabel,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(MatchdayColors.lineupEntryField)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field shows rawName exactly as typed, and the placeholder numbers the empty
            // slot, such as "Player 12".
            TextField(
                value = slot.rawName,
                onValueChange = onNameChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Player ${slot.slotNumber}") },
                singleLine = true,
                colors = lineupFieldColors(),
            )
            // The clear button shows if the slot counts as populated or its raw text is non-blank,
            // so a populated slot whose raw text is blank can still be cleared.
            if (slot.isPopulated || slot.rawName.isNotBlank()) {
                ClearCircleButton(
                    onClick = onClear,
                    contentDescription = "Clear player ${slot.slotNumber}",
                )
            }
        }
        // The 56dp box is laid out for substitutes too, keeping name fields the same width in both
        // sections. Its semantics label says whether a captain control is present.
        Box(
            modifier = Modifier
                .width(56.dp)
                .semantics {
                    contentDescription = if (showCaptainControl) {
                        "Captain for slot ${slot.slotNumber}"
                    } else {
                        "No captain control"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (showCaptainControl) {
                // The 48dp size keeps a full touch target inside the 56dp column. The radio is
                // disabled until the slot is populated, so an empty starter cannot be chosen.
                RadioButton(
                    selected = isCaptain,
                    onClick = onCaptainSelect,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("captain_radio_${slot.slotNumber}"),
                    enabled = slot.isPopulated,
                )
            }
        }
    }
}

/**
 * Wraps a 28dp grey circle holding a 16dp white close icon in a 40dp IconButton. The accessible
 * label sits on the icon. Every instance shares the test tag "clear_circle", so tests must tell
 * them apart by parent row or content description.
 */
@Composable
private fun ClearCircleButton(
    onClick: () -> Unit,
    contentDescription: String,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(40.dp)
            .testTag("clear_circle"),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(0xFFAEAEB2)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Makes container and indicator colors transparent in every state, so the text field shows the
 * background of the band or entry field around it instead of drawing its own fill or underline.
 */
@Composable
private fun lineupFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
)
