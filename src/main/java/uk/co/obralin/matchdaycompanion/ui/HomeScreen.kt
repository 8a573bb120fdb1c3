/*
 * Renders the home screen in one of two modes, chosen by whether a match is active. With a match,
 * all rendering is handed to MatchdayUpdatesScreen along with the revision counters and the
 * navigation callbacks. Without one, a centred empty state offers Settings and package import.
 * MatchInfoCard separately lays out a match's details in a card, formatting the date through
 * MatchDisplayFormatter and building the fixture line from the match itself.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchDisplayFormatter
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayUpdatesScreen

/**
 * Home: the matchday updates of the active match, or an empty state that leads to Settings or to a
 * package import when no match is active.
 */
@Composable
fun HomeScreen(
    activeMatch: Match?,
    configRevision: Int,
    assetRevision: Int,
    onImportPackageClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onMatchLineupsClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The two literal zeros fill the positional parameters that follow the revisions, and the
    // caller's modifier goes to the updates screen unchanged, so its sizing applies there too.
    if (activeMatch != null) {
        // The updates screen reads the score from the match state store itself.
        MatchdayUpdatesScreen(
            activeMatch,
            configRevision,
            assetRevision,
            0,
            0,
            onSettingsClick,
            onMatchLineupsClick,
            modifier,
        )
        // The early return stops the empty-state column from also being emitted beneath the
        // updates screen.
        return
    }
    // 24dp padding is added after the caller's modifier; this branch has no lineups entry, so
    // onMatchLineupsClick is not used here.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No active match", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("Import a match package to start.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        OutlinedButton(
            onClick = onSettingsClick,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsHomeScreenKt.openSettingsLabel,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onImportPackageClick,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsHomeScreenKt.importPackageLabel,
        )
    }
}

/** The match's competition, fixture, date, kick-off and venue. */
@Composable
fun MatchInfoCard(match: Match, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so the card spans the available width
    // whatever padding is passed in; a preview, for instance, passes 24dp.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(match.competition, style = MaterialTheme.typography.labelLarge)
            Text(match.fixtureSummary(), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // match.date is shown only through the formatter, while kickOff is shown raw after a
            // literal "Kick-off " prefix.
            Text(MatchDisplayFormatter.formatDate(match.date), style = MaterialTheme.typography.bodyMedium)
            Text("Kick-off ${match.kickOff}", style = MaterialTheme.typography.bodyMedium)
            Text(match.venue, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
