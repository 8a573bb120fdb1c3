/*
 * Turns a picked teamline PDF into debug text for the UI. The intake service extracts the document
 * from the Uri. On success, a raw extraction summary and a parser summary are built; on failure,
 * the error's message and detail are joined. In both cases the result, together with whether the
 * temporary file was deleted, is written to the shared extraction state.
 */
package uk.co.obralin.matchdaycompanion.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionOutcome
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfExtractor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlineParseError
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePdfParser

// Extract the picked teamline PDF, then parse it for a debug summary.
internal suspend fun extractPdf(
    pdfIntakeService: TeamlinePdfIntakeService,
    pendingPdfUri: Uri,
    playerNameOverrideRepository: PlayerNameOverrideRepository,
    pdfExtractionState: MutableState<PdfExtractionUiState>
) {
    when (val outcome = pdfIntakeService.extractFromUri(pendingPdfUri)) {
        is PdfExtractionOutcome.Success -> {
            val rawSummary = TeamlinePdfExtractor.diagnosticSummary(outcome.document)
            val parseResult = TeamlinePdfParser.parse(
                outcome.document,
                playerNameOverrideRepository,
            )
            // A parse failure does not fail the extraction. Its message, plus any
            // TeamlineParseError debug detail on a new line, becomes the parsed summary; for
            // example, message x with detail y gives parseError=x followed by y on the next line.
            val parsedSummary = parseResult.fold(
                onSuccess = { doc -> TeamlinePdfParser.diagnosticSummary(doc) },
                onFailure = { err ->
                    buildString {
                        append("parseError=${err.message}")
                        (err as? TeamlineParseError)?.debugDetail?.let { append("\n$it") }
                    }
                },
            )
            pdfExtractionState.value = PdfExtractionUiState.Success(
                rawSummary,
                parsedSummary,
                outcome.temporaryFileDeleted,
            )
        }
        is PdfExtractionOutcome.Failure -> {
            val debugDetail = buildString {
                append(outcome.error.userMessage)
                // The detail is appended only when present, so a failure without one shows just
                // the user message.
                outcome.error.debugDetail?.let { append("\n$it") }
            }
            pdfExtractionState.value = PdfExtractionUiState.Failure(
                debugDetail,
                outcome.temporaryFileDeleted,
            )
        }
    }
}
