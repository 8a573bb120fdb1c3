package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

/** Result of a PDF extraction, successful or failed. */
sealed class PdfExtractionOutcome {
    /**
     * temporaryFileDeleted reports whether the cache copy was removed, on both success and
     * failure.
     */
    data class Success(
        val document: ExtractedPdfDocument,
        val temporaryFileDeleted: Boolean,
    ) : PdfExtractionOutcome()
    data class Failure(
        val error: PdfExtractionError,
        val temporaryFileDeleted: Boolean,
    ) : PdfExtractionOutcome()
}
