/*
 * Renders the preview step of a matchday workflow in Compose. A ready preview shows the video
 * section, the resolved output templates and any share error in a scrolling area above a pinned
 * bottom bar. An error preview shows a title and message above either that same bottom bar or a
 * lone Cancel button. Selection, share and navigation are handed back through callbacks, so the
 * caller owns all state and supplies each new preview. Every composable logs a diagnostic marker
 * each time it composes, and the share phase decides whether the bottom buttons are enabled.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySharePhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreview
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

@Composable
fun MatchdayWorkflowPreviewContent(
    preview: MatchdayWorkflowPreview.Ready,
    selectedKit: MatchdayKit,
    showBack: Boolean = true,
    shareEnabled: Boolean = true,
    sharePhase: MatchdaySharePhase? = MatchdaySharePhase.IDLE,
    shareError: String? = null,
    onSelectOutput: (Int) -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onShare: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Runs on every recomposition, not just the first display, so repeated markers in the log show
    // redraws rather than repeated navigation.
    MatchdayWorkflowPreviewDiagnostics.logMarker("PREVIEW CONTENT RENDERING")

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(MatchdayColors.screenBackground)
                .testTag("matchday_workflow_preview_content"),
    ) {
        // weight(1f) gives the scrolling area only the height left after the bottom controls are
        // measured, which keeps the buttons pinned and visible however long the template list
        // grows.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The video fields come from preview.video, while the action id and the chosen kit
            // come from outside that object and are passed alongside them.
            MatchdayWorkflowVideoSection(
                contentUri = preview.video.contentUri,
                errorMessage = preview.video.errorMessage,
                actionId = preview.actionId,
                displayPath = preview.video.displayPath,
                selectedKit = selectedKit,
                zipRelativePath = preview.video.zipRelativePath,
            )

            // With no resolved outputs, a fixed error line replaces the template list and
            // selectedOutputIndex is never read.
            if (preview.resolvedOutputs.isEmpty()) {
                Text(
                    text = "Update text could not be generated",
                    modifier = Modifier.testTag("matchday_workflow_template_error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                MatchdayWorkflowPreviewDiagnostics.logMarker(
                    "TEMPLATE SECTION RENDERING",
                    "count=${preview.resolvedOutputs.size}",
                )
                // The highlighted item follows preview.selectedOutputIndex, so tapping only
                // changes the highlight once the caller handles onSelectOutput and passes in a new
                // preview.
                MatchdayOutputTemplateList(
                    outputs = preview.resolvedOutputs,
                    selectedIndex = preview.selectedOutputIndex,
                    onSelect = onSelectOutput,
                )
            }

            if (shareError != null) {
                Text(
                    text = shareError,
                    modifier = Modifier.testTag("matchday_workflow_share_error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Sits outside the scrolling column, so Share, Back and Cancel stay on screen while the
        // content above scrolls.
        MatchdayWorkflowPreviewBottomControls(
            showBack = showBack,
            shareEnabled = shareEnabled,
            sharePhase = sharePhase,
            onBack = onBack,
            onCancel = onCancel,
            onShare = onShare,
        )
    }
}

@Composable
fun MatchdayWorkflowPreviewBottomControls(
    showBack: Boolean = true,
    shareEnabled: Boolean = true,
    sharePhase: MatchdaySharePhase? = MatchdaySharePhase.IDLE,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onShare: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    MatchdayWorkflowPreviewDiagnostics.logMarker("BOTTOM CONTROLS RENDERING")
    // A null sharePhase is treated like IDLE, since only PREPARING disables anything here.
    val isPreparing = sharePhase == MatchdaySharePhase.PREPARING
    val shareText = if (isPreparing) "Preparing update…" else "Share Update"

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(MatchdayColors.screenBackground)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .testTag("matchday_workflow_preview_bottom_controls"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null onShare removes the Share button entirely, whereas shareEnabled = false only
        // greys it out.
        if (onShare != null) {
            // Enabled only when shareEnabled is true and the phase is not PREPARING; for example
            // shareEnabled = true with PREPARING gives a disabled button labelled "Preparing
            // update…".
            Button(
                onClick = onShare,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("matchday_workflow_share"),
                enabled = shareEnabled && !isPreparing,
            ) {
                Text(text = shareText)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When showBack is false, Cancel keeps weight(1f) as the only weighted child and so
            // fills the whole row.
            if (showBack) {
                OutlinedButton(
                    onClick = onBack,
                    modifier =
                        Modifier
                            .weight(1f)
                            .testTag("matchday_workflow_back"),
                    enabled = !isPreparing,
                ) {
                    Text(text = "Go Back")
                }
            }
            // Cancel is also disabled while preparing, so neither navigation callback can fire
            // until the phase leaves PREPARING.
            OutlinedButton(
                onClick = onCancel,
                modifier =
                    Modifier
                        .weight(1f)
                        .testTag("matchday_workflow_preview_cancel"),
                enabled = !isPreparing,
            ) {
                Text(text = "Cancel")
            }
        }
    }
}

@Composable
fun MatchdayWorkflowPreviewErrorContent(
    preview: MatchdayWorkflowPreview.Error,
    showBack: Boolean = true,
    onBack: (() -> Unit)? = null,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Logged separately from the ready-content marker, so the log shows which branch of the
    // preview screen was composed.
    MatchdayWorkflowPreviewDiagnostics.logMarker("PREVIEW ERROR RENDERING")

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(MatchdayColors.screenBackground)
                .testTag("matchday_workflow_preview_error"),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Preview unavailable",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Joins the action title and message with a colon, e.g. an action titled "Kickoff"
            // with message "No video" shows "Kickoff: No video".
            Text(
                text = "${preview.actionTitle}: ${preview.message}",
                modifier = Modifier.testTag("matchday_workflow_preview_error_message"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The shared bar is used only when a back handler exists and showBack is true. Passing
        // onShare = null hides Share, and the default IDLE phase leaves Back and Cancel enabled.
        if (onBack != null && showBack) {
            MatchdayWorkflowPreviewBottomControls(
                showBack = true,
                onBack = onBack,
                onCancel = onCancel,
                onShare = null,
            )
        } else {
            // The fallback repeats the bottom bar's background, insets, padding and test tags, so
            // tests find the same tags whichever branch is composed.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(MatchdayColors.screenBackground)
                        .navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .testTag("matchday_workflow_preview_bottom_controls"),
                verticalArrangement = Arrangement.Top,
            ) {
                // Unlike the shared bar, this Cancel has no enabled condition, so it is always
                // tappable.
                OutlinedButton(
                    onClick = onCancel,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("matchday_workflow_preview_cancel"),
                ) {
                    Text(text = "Cancel")
                }
            }
        }
    }
}
