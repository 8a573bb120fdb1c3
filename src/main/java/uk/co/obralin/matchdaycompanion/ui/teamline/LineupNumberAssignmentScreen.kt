/*
 * Steps through the populated players of a side draft one at a time so the user can give each a
 * shirt number, keeping every edit in a local working copy of the draft until Done. The queue of
 * players is fixed for each draft passed in. The number chips, the Other dialog and the No number
 * button all go through assignNumber, which checks the number, writes it into the working copy and
 * moves on to the next player. Done runs the side-draft shirt validator and passes the working
 * copy to onDone only when the result is Ok. Back and the system back gesture call onCancel, and
 * the working copy is not passed on.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineShirtValidation
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraftValidator
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSlotDraft

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LineupNumberAssignmentScreen(
    draft: TeamlineSideDraft,
    onDone: (TeamlineSideDraft) -> Unit,
    onCancel: () -> Unit,
    onSkipAll: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The queue keeps the order of draft.players and leaves out unpopulated slots. Its entries are
    // snapshots from the incoming draft, so their shirt numbers do not change as the user assigns
    // numbers.
    val queue = remember(draft) {
        draft.players.filter { it.isPopulated }
    }
    // The working copy and the position are keyed on draft, so a new draft discards unsaved edits
    // and starts again at the first player.
    var workingDraft by remember(draft) { mutableStateOf(draft) }
    var queueIndex by remember(draft) { mutableIntStateOf(0) }
    // The dialog and error state are not keyed on draft, so they carry over when a different draft
    // is passed in.
    var showOtherDialog by remember { mutableStateOf(false) }
    var otherInput by remember { mutableStateOf("") }
    var validationError by remember { mutableStateOf<String?>(null) }

    // Edits made so far live only in workingDraft, so leaving through back drops them.
    BackHandler(onBack = onCancel)

    // Blank or null input clears the slot's number. Otherwise the text must parse to 1–99 and must
    // not equal the number of another populated slot. On error nothing is stored and the
    // queue does not advance.
    fun assignNumber(slotNumber: Int, numberText: String?) {
        // Null becomes an empty string, so No number stores "" in the slot. Surrounding spaces are
        // stripped before storing, so " 7 " is saved as "7".
        val trimmed = numberText?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            val value = trimmed.toIntOrNull()
            if (value == null || value !in 1..99) {
                validationError = "Shirt number must be blank or 1–99."
                return
            }
            // The check compares parsed integers, so "07" in one slot and "7" typed here count as
            // the same number. The slot being edited is excluded, so giving a player the number
            // they already hold is accepted.
            val duplicate = workingDraft.players.any {
                it.slotNumber != slotNumber && it.shirtNumber.trim().toIntOrNull() == value && it.isPopulated
            }
            if (duplicate) {
                validationError = "Number $trimmed is already assigned."
                return
            }
        }
        validationError = null
        workingDraft = workingDraft.withSlot(
            workingDraft.slot(slotNumber).copy(shirtNumber = trimmed),
        )
        // At the last player the index stays put, so that player stays on screen and later picks
        // overwrite their number. For example, with a queue of 3 the index stops at 2.
        if (queueIndex < queue.lastIndex) {
            queueIndex += 1
        }
    }

    if (showOtherDialog) {
        AlertDialog(
            onDismissRequest = { showOtherDialog = false },
            title = { Text("Enter shirt number") },
            text = {
                OutlinedTextField(
                    value = otherInput,
                    onValueChange = { otherInput = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text("1–99") },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        queue.getOrNull(queueIndex)?.let { current ->
                            assignNumber(current.slotNumber, otherInput)
                            // The dialog closes and its text clears even when assignNumber
                            // rejected the input. The error message then shows on the main screen.
                            otherInput = ""
                            showOtherDialog = false
                        }
                    },
                ) {
                    Text("Assign")
                }
            },
            dismissButton = {
                TextButton(onClick = { showOtherDialog = false }) {
                    Text("Cancel")
                }
            },
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("lineup_number_assignment"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.testTag("lineup_numbers_cancel"),
            ) {
                Text("Back")
            }
            Text(
                text = "Assign Numbers",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // An Invalid result only sets the error text, and onDone is not called. The message
            // names the slot that the validator reports.
            TextButton(
                onClick = {
                    when (val validation = TeamlineSideDraftValidator.validateShirts(workingDraft)) {
                        is TeamlineShirtValidation.Invalid -> {
                            validationError = "Shirt number in slot ${validation.slotNumber} must be blank or 1–99."
                        }
                        TeamlineShirtValidation.Ok -> onDone(workingDraft)
                    }
                },
                modifier = Modifier.testTag("lineup_numbers_done"),
            ) {
                Text("Done")
            }
        }

        // The return leaves the whole composable, so nothing below is drawn. Done still works and
        // passes the unchanged draft to the validator.
        if (queue.isEmpty()) {
            Text(
                text = "No players selected",
                modifier = Modifier.padding(top = 24.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Add players with the Rapid or Manual team selector first.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return
        }

        Text(
            text = "Player ${queueIndex + 1} of ${queue.size}",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        // queueIndex stays within the queue's bounds because it only grows up to lastIndex and
        // resets to 0 with each new draft.
        val current = queue[queueIndex]
        // current comes from the incoming draft, so its number can be stale. The live number and
        // chip selection are read from the working copy instead.
        val liveSlot = workingDraft.slot(current.slotNumber)
        Text(
            text = MatchdayTeamlineNameFormatter.displayName(current.rawName),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.testTag("lineup_numbers_current_player"),
        )
        Text(
            text = if (current.isStarter) "Starting lineup" else "Substitute",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (liveSlot.shirtNumber.isNotBlank()) {
            Text(
                text = "Current number: ${liveSlot.shirtNumber}",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        validationError?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }

        Text(
            text = "Select a number",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only 1–22 are offered as chips, and other values in 1–99 go through Other. A chip is
            // disabled when another populated slot holds that number: if another slot stores "7"
            // or "07", chip 7 is greyed out.
            for (n in 1..22) {
                val label = n.toString()
                val takenElsewhere = workingDraft.players.any {
                    it.slotNumber != current.slotNumber &&
                        it.shirtNumber.trim().toIntOrNull() == n &&
                        it.isPopulated
                }
                // The selection is a plain text comparison, so a number stored as "07" through
                // Other does not highlight chip 7.
                val selectedHere = liveSlot.shirtNumber.trim() == label
                FilterChip(
                    selected = selectedHere,
                    onClick = {
                        if (!takenElsewhere) {
                            assignNumber(current.slotNumber, label)
                        }
                    },
                    label = { Text(label) },
                    enabled = !takenElsewhere,
                    modifier = Modifier.testTag("lineup_number_chip_$label"),
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The input is cleared on opening so that text from an earlier entry does not
            // reappear.
            OutlinedButton(
                onClick = {
                    showOtherDialog = true
                    otherInput = ""
                },
                modifier = Modifier.testTag("lineup_numbers_other"),
            ) {
                Text("Other")
            }
            // Clears this player's number and advances, the same as submitting blank text.
            OutlinedButton(
                onClick = { assignNumber(current.slotNumber, null) },
                modifier = Modifier.testTag("lineup_numbers_skip"),
            ) {
                Text("No number")
            }
        }
        // The button is shown only when a callback is supplied. It calls the callback without
        // validating or passing on the working copy.
        onSkipAll?.let {
            TextButton(
                onClick = it,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("lineup_numbers_skip_all"),
            ) {
                Text("Skip all — add players without numbers")
            }
        }
    }
}
