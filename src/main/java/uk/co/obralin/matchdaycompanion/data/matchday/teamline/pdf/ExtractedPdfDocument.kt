package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

/**
 * Text extracted from a PDF, per page and combined.
 */
data class ExtractedPdfDocument(
    val pageCount: Int,
    val pages: List<ExtractedPdfPage>,
    val combinedPlainText: String,
)
