/*
 * A Compose settings screen that shows a storage summary card, import and reset buttons, an app
 * information card and an optional debug section. The caller owns every action and the
 * debug-enabled flag, and the screen only reports clicks and flag changes through callbacks.
 * Tapping the information card enough times within a time window calls
 * onDebugOptionsEnabledChange(true). The tap count, window start and hint text are local
 * remembered state, and they are cleared when debug is disabled. The debug section appears only
 * while the caller's flag is true.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.ui.theme.CRFCMatchdayCompanionTheme

/**
 * Number of taps within one window that unlocks debug options.
 */
private const val DEBUG_UNLOCK_TAPS = 7
/**
 * Window length in milliseconds, measured from the first tap of a sequence rather than from the
 * previous tap, so all seven taps must land within four seconds of the first.
 */
private const val DEBUG_UNLOCK_WINDOW_MS = 4_000L

/**
 * The debug flag is not held here: debugOptionsEnabled changes only when the caller reacts to
 * onDebugOptionsEnabledChange, and the debug section follows it on the next recomposition.
 */
@Composable
fun SettingsScreen(
    onImportPackageClick: () -> Unit,
    onResetImportedDataClick: () -> Unit,
    onPdfExtractionDiagnosticClick: (() -> Unit)? = null,
    debugOptionsEnabled: Boolean = false,
    onDebugOptionsEnabledChange: (Boolean) -> Unit = {},
    importEnabled: Boolean = true,
    resetEnabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Tap count, window start and hint survive recomposition through remember but are lost when
    // this composable leaves the composition, so a half-finished unlock sequence starts over.
    var unlockTapCount by remember { mutableIntStateOf(0) }
    var unlockWindowStartMs by remember { mutableLongStateOf(0L) }
    // Null means no hint row is drawn on the information card.
    var unlockHint by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 24.dp)
            .testTag("settings_screen"),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("Storage", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "App data space used",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    "< 1 MB",
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "9 imported files\n2 matches imported\n35 players imported",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Stays disabled while importEnabled is false; the caller decides when import is allowed.
        Button(
            onClick = onImportPackageClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings_import_package"),
            enabled = importEnabled,
        ) {
            Text("Import package")
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Lower-emphasis button than import, gated separately by resetEnabled.
        TextButton(
            onClick = onResetImportedDataClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings_reset_imported_data"),
            enabled = resetEnabled,
        ) {
            Text("Reset imported data")
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Enough taps on the app information card within the time window enable debug options.
        val onUnlockTap = remember(
            debugOptionsEnabled,
            onDebugOptionsEnabledChange,
        ) {
            {
                // The lambda is re-remembered whenever the flag or callback changes, so it sees
                // the current flag; taps while debug is already on do nothing.
                if (!debugOptionsEnabled) {
                    val now = System.currentTimeMillis()
                    // A new sequence starts when no tap is counted or more than the window has
                    // passed since its first tap. For example, with a first tap at 0 ms, a tap at
                    // 4100 ms resets the count to 1 and moves the window start to 4100.
                    if (unlockTapCount == 0 || now - unlockWindowStartMs > DEBUG_UNLOCK_WINDOW_MS) {
                        unlockWindowStartMs = now
                        unlockTapCount = 1
                        unlockHint = null
                    } else {
                        // Trace from a fresh sequence: tap 2 leaves 5 remaining and shows no hint;
                        // tap 4 shows "3 more taps"; tap 6 shows "1 more tap"; tap 7 reaches 0 and
                        // unlocks.
                        unlockTapCount++
                        val remaining = DEBUG_UNLOCK_TAPS - unlockTapCount
                        unlockHint = when {
                            remaining <= 0 -> {
                                // The count drops back to 0 after notifying the caller, so if the
                                // flag is later false again the next tap opens a fresh window.
                                onDebugOptionsEnabledChange(true)
                                unlockTapCount = 0
                                "Debug options enabled"
                            }
                            remaining == 1 -> "1 more tap to enable Debug"
                            remaining < 4 -> "$remaining more taps to enable Debug"
                            else -> null
                        }
                    }
                }
            }
        }
        // The whole card is the tap target for the unlock sequence.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onUnlockTap)
                .testTag("settings_app_information"),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "App Information",
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Version 0.9.5 (6)",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "About this App",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // unlockHint is a delegated property, which Kotlin cannot smart-cast, hence the
                // non-null assertion after the null check.
                if (unlockHint != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = unlockHint!!,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.testTag("settings_debug_unlock_hint"),
                    )
                }
            }
        }
        // Shown only while the caller's flag is true.
        if (debugOptionsEnabled) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                "Debug",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag("settings_debug_section"),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // With the default null callback, neither the diagnostic button nor its spacer is
            // drawn.
            onPdfExtractionDiagnosticClick?.let { diagnosticCallback ->
                OutlinedButton(
                    onClick = diagnosticCallback,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_pdf_extraction_diagnostic"),
                ) {
                    Text("PDF extraction diagnostic")
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Besides notifying the caller, this clears the local count and hint so that the
            // "Debug options enabled" message does not linger and the next unlock starts from
            // zero.
            val onDisableDebug = remember(onDebugOptionsEnabledChange) {
                {
                    onDebugOptionsEnabledChange(false)
                    unlockTapCount = 0
                    unlockHint = null
                }
            }
            OutlinedButton(
                onClick = onDisableDebug,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_disable_debug"),
            ) {
                Text("Disable debug options")
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun SettingsScreenPreview() {
    // The preview disables both buttons and leaves debug off, so only the defaulted optional
    // callbacks are in play.
    CRFCMatchdayCompanionTheme {
        SettingsScreen(
            onImportPackageClick = {},
            onResetImportedDataClick = {},
            importEnabled = false,
            resetEnabled = false,
        )
    }
}
