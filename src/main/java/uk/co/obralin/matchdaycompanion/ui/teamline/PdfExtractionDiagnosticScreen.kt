/*
 * Renders a scrollable debug screen for a PdfExtractionUiState. It shows two action buttons and
 * then a status area that matches the current state. The screen holds no state of its own apart
 * from the scroll position: selecting a PDF and closing are handed to the caller's callbacks, and
 * whatever state the caller passes in next decides what is drawn.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionUiState

/**
 * Diagnostic UI for PDF text extraction. Debug builds only.
 */
@Composable
fun PdfExtractionDiagnosticScreen(
    state: PdfExtractionUiState,
    onSelectPdfClick: () -> Unit,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered across recompositions, so the scroll position survives each state change while an
    // extraction moves through its stages.
    val scrollState = rememberScrollState()

    // Padding comes after verticalScroll, so the 24dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp, vertical = 24.dp),
    ) {
        Text(
            text = "PDF Extraction Diagnostic",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "DEBUG only. Extracts plain + positioned text. Does not parse or save teamlines.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Disabled while a pick or an extraction is pending, so a second request cannot start on
        // top of it. Idle, Success and Failure leave it enabled, which lets the run be repeated.
        Button(
            onClick = onSelectPdfClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = state !is PdfExtractionUiState.Extracting &&
                state !is PdfExtractionUiState.Selecting,
        ) {
            Text("Select PDF")
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Has no enabled condition, so it stays usable in every state, including mid-extraction.
        OutlinedButton(
            onClick = onCloseClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Close")
        }
        Spacer(modifier = Modifier.height(24.dp))

        // The status area below the buttons picks one branch per state.
        when (state) {
            PdfExtractionUiState.Idle -> {
                Text("Idle")
            }
            PdfExtractionUiState.Selecting -> {
                Text("Selecting…")
            }
            PdfExtractionUiState.Extracting -> {
                Text("Extracting on background thread…")
            }
            is PdfExtractionUiState.Success -> {
                // Shows the temporaryFileDeleted flag as it is, for example "Success (temp
                // deleted=true)".
                Text(
                    text = "Success (temp deleted=${state.temporaryFileDeleted})",
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Extraction",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = state.extractionSummary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The Parse heading and its spacer appear only when parseSummary is non-null. When
                // it is null, only the extraction summary is shown.
                state.parseSummary?.let { summary ->
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Parse",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            is PdfExtractionUiState.Failure -> {
                // Uses the error colour to set it apart from the primary-coloured Success header,
                // and reports the same temp-deleted flag.
                Text(
                    text = "Failure (temp deleted=${state.temporaryFileDeleted})",
                    color = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
