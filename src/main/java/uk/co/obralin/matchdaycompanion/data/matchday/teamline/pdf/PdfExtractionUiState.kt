/*
 * Five UI states for teamline PDF extraction: three objects with no data, and two result classes
 * that carry either summary text or an error message, plus whether the temporary PDF was deleted.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

/** UI state for teamline PDF extraction. */
sealed class PdfExtractionUiState {
    data object Idle : PdfExtractionUiState()
    data object Selecting : PdfExtractionUiState()
    data object Extracting : PdfExtractionUiState()
    /**
     * parseSummary is nullable, so a success can report an extraction summary without any parse
     * result.
     */
    data class Success(
        val extractionSummary: String,
        val parseSummary: String?,
        val temporaryFileDeleted: Boolean,
    ) : PdfExtractionUiState()
    data class Failure(
        val message: String,
        val temporaryFileDeleted: Boolean,
    ) : PdfExtractionUiState()
}
