/*
 * Shows a parsed teamline result as a read-only, scrolling summary and passes the user's only two
 * choices back to the caller through onApply and onCancel. ParsedTeamlineReviewScreen lays out the
 * header lines, the optional warnings and one section per side. ParsedTeamSection emits its rows
 * straight into that same column, so they share its 8dp spacing. The screen keeps no state of its
 * own apart from the scroll position, and whether Apply is enabled depends only on isApplying.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeam
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Review of a parsed teamline PDF before it is applied: both teams with starters, substitutes
 * and managers. Nothing is saved until Apply.
 */
@Composable
fun ParsedTeamlineReviewScreen(
    reviewing: TeamlineImportUiState.Reviewing,
    isApplying: Boolean,
    onCancel: () -> Unit,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val result = reviewing.result
    // Modifier order matters here. The background is applied before verticalScroll, so it fills
    // the whole viewport. Padding comes after the scroll, so it moves with the content instead of
    // staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MatchdayColors.screenBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp)
            .testTag("parsed_teamline_review"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Review Teamlines", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Each optional line is left out entirely when its value is null, so a missing competition
        // or fixture leaves no blank row.
        result.competitionLine?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        result.fixtureLine?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The mismatch warning is drawn in the error colour, but nothing here disables Apply when
        // it is present.
        reviewing.fixtureMismatchWarning?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
        }
        // This notice appears only when the review would overwrite teamlines that are already
        // stored.
        if (reviewing.replacesExisting) {
            Text(
                "Applying replaces the teamlines already saved for this match.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The home section is always placed above the away section.
        ParsedTeamSection(label = "HOME", team = result.homeTeam)
        ParsedTeamSection(label = "AWAY", team = result.awayTeam)
        // Taps on Apply are ignored while isApplying is true. Cancel has no enabled condition, so
        // it stays clickable during an apply.
        Button(
            onClick = onApply,
            enabled = !isApplying,
            modifier = Modifier.fillMaxWidth().testTag("apply_teamlines_button"),
        ) { Text("Apply Teamlines") }
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().testTag("cancel_review_button"),
        ) { Text("Cancel") }
    }
}

/**
 * ParsedTeamSection has no container of its own, so its Text rows become children of whatever
 * layout calls it. An empty starters or substitutes list leaves only that list's heading.
 */
@Composable
private fun ParsedTeamSection(label: String, team: ParsedTeam) {
    Text("$label: ${team.name}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("Starting XI", style = MaterialTheme.typography.labelLarge)
    team.starters.forEach { Text(it.displayLine, style = MaterialTheme.typography.bodyMedium) }
    Text("Substitutes", style = MaterialTheme.typography.labelLarge)
    team.substitutes.forEach { Text(it.displayLine, style = MaterialTheme.typography.bodyMedium) }
    // A null manager is shown as a dash, so the row never disappears.
    Text("Manager: ${team.manager ?: "—"}", style = MaterialTheme.typography.bodyMedium)
}
