/*
 * Provides the screens of the package-import flow: progress while files install, a confirmation
 * before installing, a success summary, a failure view with retry and diagnostic copy, and the
 * reset confirmation. Each screen only renders the data handed to it and reports taps through
 * callbacks; none starts or stops work itself. All of them share ImportColumn, which makes the
 * content scroll, pads it by 24dp and spaces children 4dp apart, so explicit Spacers add to that
 * gap. Button labels come from ComposableSingletonsInitialImportScreensKt.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.ImportConfirmationDetails
import uk.co.obralin.matchdaycompanion.data.ImportProgress
import uk.co.obralin.matchdaycompanion.data.ImportSuccessResult
import uk.co.obralin.matchdaycompanion.data.ImportSuccessSummaryFormatter

/** Shown while a package import runs: the stage, the file count and the package info. */
@Composable
fun ImportPackageProgressScreen(progress: ImportProgress, modifier: Modifier = Modifier) {
    // Only the progress screen centres its children; the other screens keep ImportColumn's default
    // start alignment.
    ImportColumn(modifier, Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(progress.stageMessage, style = MaterialTheme.typography.titleMedium)
        // Each optional line is omitted when null, so the column shrinks rather than showing a
        // blank row.
        progress.fileProgressLabel?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        progress.packageInfo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Asks before a match package is installed: its name, match and date. */
@Composable
fun ImportPackageConfirmationScreen(
    details: ImportConfirmationDetails,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Confirm is the filled button and Cancel the outlined one, so importing is the emphasised
    // choice.
    ImportColumn(modifier) {
        Text("Import this package?", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(details.displayName, style = MaterialTheme.typography.titleMedium)
        // When details carry no match, only the display name, the optional package info and the
        // two buttons remain.
        details.match?.let { match ->
            Text(match.competition, style = MaterialTheme.typography.bodyMedium)
            Text(match.fixtureSummary(), style = MaterialTheme.typography.bodyLarge)
            // Date and kick-off share one line separated by a space; the date comes pre-formatted
            // in details rather than from match.date, unlike MatchInfoCard.
            Text("${details.formattedDate} ${match.kickOff}", style = MaterialTheme.typography.bodyMedium)
            Text(match.venue, style = MaterialTheme.typography.bodyMedium)
        }
        details.packageInfo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.importLabel,
        )
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.cancelImportLabel,
        )
    }
}

/** The import's summary lines and "Continue". */
@Composable
fun ImportPackageSuccessScreen(
    result: ImportSuccessResult,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ImportColumn(modifier) {
        // Each line from ImportSuccessSummaryFormatter becomes one Text, in order; an empty list
        // leaves only the Continue button.
        ImportSuccessSummaryFormatter.userVisibleLines(result).forEach { line -> Text(line) }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.continueLabel,
        )
    }
}

/** Why an import failed, with the diagnostic to copy, a retry and the way home. */
@Composable
fun ImportPackageFailedScreen(
    message: String,
    copyDiagnosticText: String?,
    packageInfo: String?,
    onRetry: () -> Unit,
    onReturnHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clipboard manager is read here during composition, because a CompositionLocal can only
    // be read from composable code and the click lambda below is not composable.
    val clipboard = LocalClipboardManager.current
    ImportColumn(modifier) {
        Text("Import failed", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge)
        packageInfo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(24.dp))
        // The copy button appears only when diagnostic text exists; tapping it puts the whole text
        // on the clipboard as an AnnotatedString with no styling.
        if (copyDiagnosticText != null) {
            OutlinedButton(
                onClick = { clipboard.setText(AnnotatedString(copyDiagnosticText)) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsInitialImportScreensKt.copyDiagnosticLabel,
            )
        }
        // Retry is the filled button and Return to Home a text button, so retrying carries the
        // most visual weight.
        Button(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.tryAgainLabel,
        )
        TextButton(
            onClick = onReturnHome,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.returnToHomeLabel,
        )
    }
}

/** Confirms that every imported file is to be removed. */
@Composable
fun ResetConfirmationScreen(
    onConfirm: () -> Unit,
    onBackSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Here the destructive confirm is the filled button, while onBackSettings handles the outlined
    // Cancel.
    ImportColumn(modifier) {
        Text("Reset imported data?", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(
            "Imported videos, images, match data and teamlines are removed from this device.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.resetImportedDataLabel,
        )
        OutlinedButton(
            onClick = onBackSettings,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsInitialImportScreensKt.cancelResetLabel,
        )
    }
}

/**
 * Alignment defaults to start. content is a plain composable lambda rather than a ColumnScope one,
 * so callers cannot use Column-scoped modifiers such as weight.
 */
@Composable
private fun ImportColumn(
    modifier: Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    // The order is the caller's modifier, then scroll, then 24dp padding, so the padding sits
    // inside the scrolling area and scrolls with the content.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = horizontalAlignment,
    ) { content() }
}
