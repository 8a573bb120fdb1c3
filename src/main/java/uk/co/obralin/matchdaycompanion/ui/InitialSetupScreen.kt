/*
 * Lays out the first-run screen: a centred title, a one-line prompt and a full-width import button
 * whose tap goes straight to onChooseZip.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** First start, with no package installed yet: one button that starts the package import. */
@Composable
fun InitialSetupScreen(
    onChooseZip: () -> Unit,
    importEnabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Padding is added after the caller's modifier. Arrangement.Center only takes effect when the
    // caller gives the column extra height, since nothing here makes it fill the screen.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Matchday Companion", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("Import a package ZIP to set up the app.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        // When importEnabled is false the button is still shown but disabled, so onChooseZip
        // cannot fire.
        Button(
            onClick = onChooseZip,
            modifier = Modifier.fillMaxWidth(),
            enabled = importEnabled,
            content = ComposableSingletonsInitialSetupScreenKt.importPackageLabel,
        )
    }
}
