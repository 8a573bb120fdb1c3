/*
 * Chooses which lineup screen to show for the active match and draws the idle lineup overview.
 * MatchLineupsScreen picks one body per composition in fixed priority order: the local
 * shirt-number assignment draft, the caller's editor draft, the local rapid-selection side, then
 * the caller-owned import states (review, busy, failure), and finally MatchLineupsIdleContent. The
 * idle content shows a match card, the import button and two LineupSidePanel cards. Their buttons
 * call back with the side they belong to, and clearing a side asks for confirmation first.
 * TeamlineImportBusy and TeamlineImportFailurePanel are the shared progress and error bodies for
 * the import states.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayClubIdentity
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchdayTeamlineNameFormatter
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSide
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Lineup screen for the active match. Shows the number assignment, side editor, rapid selection or
 * import screens while one of them is active, otherwise the idle lineup overview.
 */
@Composable
fun MatchLineupsScreen(
    match: Match?,
    teamline: MatchTeamline,
    importState: TeamlineImportUiState,
    editorDraft: TeamlineSideDraft?,
    editorDirty: Boolean,
    editorValidationMessage: String?,
    onImportTeamsClick: () -> Unit,
    onEditSide: (TeamlineSide) -> Unit,
    onClearSide: (TeamlineSide) -> Unit,
    onEditorDraftChange: (TeamlineSideDraft) -> Unit,
    onEditorDone: () -> Unit,
    onEditorCancel: () -> Unit,
    onCommitSideDraft: (TeamlineSideDraft) -> Unit,
    onCancelReview: () -> Unit,
    onApplyReview: () -> Unit,
    onDismissFailure: () -> Unit,
    onAppliedConsumed: () -> Unit,
    onAppliedMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rapid selection is a local transient screen (not part of the import flow).
    var rapidSide by remember { mutableStateOf<TeamlineSide?>(null) }
    // Like rapidSide, this is held with remember rather than rememberSaveable, so an open
    // assignment or rapid-selection screen does not survive activity recreation, unlike the panel
    // expand flags in the idle content.
    var localDraft by remember { mutableStateOf<TeamlineSideDraft?>(null) }

    // Keyed on importState, so the block runs again only when the state value changes, not on
    // every recomposition. A new Applied value therefore produces one message.
    LaunchedEffect(importState) {
        if (importState is TeamlineImportUiState.Applied) {
            // The message is built from the counts on this Applied instance before
            // onAppliedConsumed runs. For example, homeStarters 11, homeSubs 5, awayStarters 11
            // and awaySubs 7 give "11 starters and 5 substitutes home; 11 starters and 7
            // substitutes away."
            onAppliedMessage(
                "Teamlines imported — ${importState.homeStarters} starters and ${importState.homeSubs} substitutes home; " +
                    "${importState.awayStarters} starters and ${importState.awaySubs} substitutes away.",
            )
            // Called after the message so the caller can move the import state on once the summary
            // has been shown.
            onAppliedConsumed()
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast. The lambdas below also
    // capture this exact draft.
    val assignmentDraft = localDraft
    // Branch order sets priority. If localDraft is set while importState is Failure, the
    // assignment screen is shown and the failure panel waits until the draft is cleared.
    when {
        // onDone commits the draft returned by the assignment screen. onSkipAll commits the draft
        // as it was when assignment opened, without any edits. Both paths then clear localDraft,
        // which returns to whichever branch is next in priority.
        assignmentDraft != null -> LineupNumberAssignmentScreen(
            draft = assignmentDraft,
            onDone = { finalDraft ->
                onCommitSideDraft(finalDraft)
                localDraft = null
            },
            onCancel = { localDraft = null },
            onSkipAll = {
                onCommitSideDraft(assignmentDraft)
                localDraft = null
            },
            modifier = modifier,
        )
        // The editor draft, dirty flag and validation message are owned by the caller. This screen
        // only forwards them and the editor callbacks.
        editorDraft != null -> TeamlineSideEditorScreen(
            draft = editorDraft,
            isDirty = editorDirty,
            validationMessage = editorValidationMessage,
            onDraftChange = onEditorDraftChange,
            onDone = onEditorDone,
            onCancel = onEditorCancel,
            modifier = modifier,
        )
        // The !! is needed because the delegated var is not smart-cast; the branch condition has
        // just checked that it is non-null.
        rapidSide != null -> RapidTeamSelectionScreen(
            side = rapidSide!!,
            teamline = teamline,
            onDone = { sideDraft ->
                onCommitSideDraft(sideDraft)
                rapidSide = null
            },
            onCancel = { rapidSide = null },
            modifier = modifier,
        )
        // The BackHandler is registered only while this branch is composed, so system back cancels
        // the review instead of leaving the screen.
        importState is TeamlineImportUiState.Reviewing -> {
            BackHandler(onBack = onCancelReview)
            // isApplying is always false here because the Applying state has its own branch below.
            ParsedTeamlineReviewScreen(
                reviewing = importState,
                isApplying = false,
                onCancel = onCancelReview,
                onApply = onApplyReview,
                modifier = modifier,
            )
        }
        // While saving, a progress body is shown with no buttons, so the user has no way to leave
        // this branch until importState changes.
        importState == TeamlineImportUiState.Applying -> {
            // Back is swallowed while the teamlines are being saved.
            BackHandler(enabled = true) {}
            TeamlineImportBusy(label = "Saving teamlines…", modifier = modifier)
        }
        // These busy states register no BackHandler, so system back is handled by whatever handler
        // sits outside this screen.
        importState == TeamlineImportUiState.Extracting ->
            TeamlineImportBusy(label = "Extracting PDF…", modifier = modifier)
        importState == TeamlineImportUiState.Parsing ->
            TeamlineImportBusy(label = "Parsing teamline…", modifier = modifier)
        importState == TeamlineImportUiState.Selecting ->
            TeamlineImportBusy(label = "Select a PDF…", modifier = modifier)
        // Back and the Back button both dismiss the failure. Retry reuses the normal import
        // callback and is offered only when canRetry is true; otherwise null hides the button.
        importState is TeamlineImportUiState.Failure -> {
            BackHandler(onBack = onDismissFailure)
            TeamlineImportFailurePanel(
                failure = importState,
                onDismiss = onDismissFailure,
                onRetry = if (importState.canRetry) onImportTeamsClick else null,
                modifier = modifier,
            )
        }
        else -> MatchLineupsIdleContent(
            match = match,
            teamline = teamline,
            onImportTeamsClick = onImportTeamsClick,
            onEditSide = onEditSide,
            onRapidSelectSide = { rapidSide = it },
            onAssignNumbers = { side ->
                if (match != null) {
                    // The draft is built from the current teamline for that side and stamped with
                    // the active match's id. With no match nothing happens, although the panels
                    // that offer this action are only drawn when a match exists.
                    localDraft = TeamlineSideDraft.from(teamline, side).copy(matchId = match.matchId)
                }
            },
            onClearSide = onClearSide,
            modifier = modifier,
        )
    }
}

/**
 * Idle overview. With no match it shows a hint and a disabled import button; otherwise it shows
 * the fixture card, the import button and both side panels. The clear-confirmation dialog and the
 * expand flags are kept here.
 */
@Composable
fun MatchLineupsIdleContent(
    match: Match?,
    teamline: MatchTeamline,
    onImportTeamsClick: () -> Unit,
    onEditSide: (TeamlineSide) -> Unit,
    onRapidSelectSide: (TeamlineSide) -> Unit,
    onAssignNumbers: (TeamlineSide) -> Unit,
    onClearSide: (TeamlineSide) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null value means the clear-confirmation dialog is showing for that side.
    var pendingClearSide by remember { mutableStateOf<TeamlineSide?>(null) }
    // rememberSaveable keeps each panel's expanded state across recreation. Both panels start
    // expanded.
    var homeExpanded by rememberSaveable { mutableStateOf(true) }
    var awayExpanded by rememberSaveable { mutableStateOf(true) }

    // Converts the club's side in this fixture to a TeamlineSide. It is null when there is no
    // match or when carlukeFixtureSide returns null, and in that case neither panel offers rapid
    // selection.
    val fixtureSide = match?.let {
        when (MatchdayClubIdentity.carlukeFixtureSide(it)) {
            MatchdayTeamSide.HOME -> TeamlineSide.HOME
            MatchdayTeamSide.AWAY -> TeamlineSide.AWAY
            null -> null
        }
    }

    pendingClearSide?.let { side ->
        val sideLabel = if (side == TeamlineSide.HOME) "Home" else "Away"
        // Confirm clears pendingClearSide before calling onClearSide with the captured side.
        // Tapping outside or Cancel only closes the dialog and leaves the lineup untouched.
        AlertDialog(
            onDismissRequest = { pendingClearSide = null },
            title = { Text("Clear $sideLabel Team") },
            text = { Text("Clear all starter and substitute slots for this lineup?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingClearSide = null
                        onClearSide(side)
                    },
                ) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { pendingClearSide = null }) { Text("Cancel") }
            },
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp)
            .testTag("match_lineups_idle"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Match Lineups", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Without a match, the import button is still drawn but disabled, and no side panels are
        // shown, so no edit, rapid or assign action can start.
        if (match == null) {
            Text(
                "Select an active match before importing or editing teamlines.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(onClick = onImportTeamsClick, enabled = false, modifier = Modifier.fillMaxWidth().testTag("import_teams_button")) {
                Text("Import Teams")
            }
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MatchdayColors.tileBackground),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${match.homeTeam} v ${match.awayTeam}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(match.competition, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A blank venue is skipped rather than leaving an empty line.
                    if (match.venue.isNotBlank()) {
                        Text(match.venue, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Button(
                onClick = onImportTeamsClick,
                modifier = Modifier.fillMaxWidth().testTag("import_teams_button"),
            ) {
                Text("Import Teams")
            }
            // showRapid compares each panel's side with fixtureSide, so at most one of the two
            // panels shows the rapid-selection button.
            LineupSidePanel(
                title = "HOME LINEUP",
                side = TeamlineSide.HOME,
                teamline = teamline,
                expanded = homeExpanded,
                showRapid = fixtureSide == TeamlineSide.HOME,
                onToggle = { homeExpanded = !homeExpanded },
                onRapid = { onRapidSelectSide(TeamlineSide.HOME) },
                onManual = { onEditSide(TeamlineSide.HOME) },
                onAssignNumbers = { onAssignNumbers(TeamlineSide.HOME) },
                onClear = { pendingClearSide = TeamlineSide.HOME },
                testTag = "home_lineup_panel",
            )
            LineupSidePanel(
                title = "AWAY LINEUP",
                side = TeamlineSide.AWAY,
                teamline = teamline,
                expanded = awayExpanded,
                showRapid = fixtureSide == TeamlineSide.AWAY,
                onToggle = { awayExpanded = !awayExpanded },
                onRapid = { onRapidSelectSide(TeamlineSide.AWAY) },
                onManual = { onEditSide(TeamlineSide.AWAY) },
                onAssignNumbers = { onAssignNumbers(TeamlineSide.AWAY) },
                onClear = { pendingClearSide = TeamlineSide.AWAY },
                testTag = "away_lineup_panel",
            )
        }
    }
}

/**
 * Collapsible card for one side. The header always shows a summary and toggles expansion; the
 * expanded body holds the action buttons and a short player preview.
 */
@Composable
private fun LineupSidePanel(
    title: String,
    side: TeamlineSide,
    teamline: MatchTeamline,
    expanded: Boolean,
    showRapid: Boolean,
    onToggle: () -> Unit,
    onRapid: () -> Unit,
    onManual: () -> Unit,
    onAssignNumbers: () -> Unit,
    onClear: () -> Unit,
    testTag: String,
) {
    val clearLabel = if (side == TeamlineSide.HOME) "Clear Home Team" else "Clear Away Team"
    // Only populated slots are counted in each role. For example, 11 starter slots with 9 filled
    // show "Starters 9".
    val starters = teamline.players(side).count { it.isStarter && it.isPopulated }
    val subs = teamline.players(side).count { it.isSubstitute && it.isPopulated }
    // A missing manager becomes an empty string. The summary only shows that a manager is present,
    // not the manager's name.
    val manager = teamline.manager(side).orEmpty()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MatchdayColors.tileBackground),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The whole header row is the click target, and the parent's onToggle flips the saved
            // expand flag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .testTag("${testTag}_header"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    val summary = buildString {
                        if (manager.isNotBlank()) append("Manager · ")
                        append("Starters $starters · Subs $subs")
                    }
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                )
            }
            // The body is removed from the layout when collapsed, so its buttons cannot be reached
            // until the panel is expanded again.
            AnimatedVisibility(visible = expanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (showRapid) {
                        OutlinedButton(
                            onClick = onRapid,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("${testTag}_rapid"),
                        ) { Text("Rapid Player Selection") }
                    }
                    OutlinedButton(
                        onClick = onManual,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("${testTag}_manual"),
                    ) { Text("Manually Enter Team") }
                    OutlinedButton(
                        onClick = onAssignNumbers,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("${testTag}_assign_numbers"),
                    ) { Text("Assign Shirt Numbers") }
                    // Clearing does not act at once; onClear only sets the pending side, and the
                    // confirmation dialog in the idle content does the rest.
                    Button(
                        onClick = onClear,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MatchdayColors.destructiveAction,
                            contentColor = Color.White,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("${testTag}_clear"),
                    ) { Text(clearLabel) }
                    // Previews at most the first four populated slots, in the order players
                    // returns them. Each is shown as its slot number and the formatted name, for
                    // example "1. " followed by the display name.
                    val slots = teamline.players(side).filter { it.isPopulated }.take(4)
                    // When no slots are populated, the preview and its spacer are left out
                    // entirely.
                    if (slots.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        slots.forEach { slot ->
                            Text(
                                "${slot.slotNumber}. ${MatchdayTeamlineNameFormatter.displayName(slot.rawName)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TeamlineImportBusy(label: String, modifier: Modifier = Modifier) {
    // Fills the screen and centres the spinner and label. It is shared by the selecting,
    // extracting, parsing and saving states.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun TeamlineImportFailurePanel(
    failure: TeamlineImportUiState.Failure,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Import failed", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        // message is always shown; technicalReason appears below it in smaller, muted text only
        // when it is non-null and not blank.
        Text(failure.message, style = MaterialTheme.typography.bodyLarge)
        failure.technicalReason?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(24.dp))
        // The retry button and its spacer appear only when the caller passes onRetry; the Back
        // button is always offered.
        if (onRetry != null) {
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("Import again") }
            Spacer(Modifier.height(8.dp))
        }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }
}
