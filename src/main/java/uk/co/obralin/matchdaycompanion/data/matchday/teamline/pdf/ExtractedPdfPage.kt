/*
 * Holds one PDF page's extracted text, positioned lines and optional page dimensions.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

data class ExtractedPdfPage(
    val pageIndex: Int,
    val plainText: String,
    val positionedLines: List<PositionedPdfLine>,
    val width: Float?,
    val height: Float?,
)
