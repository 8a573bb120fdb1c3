package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

/** Text line on a PDF page with its bounding box. */
data class PositionedPdfLine(
    val pageIndex: Int,
    val text: String,
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    /**
     * Derived from the box, e.g. minX 10 and maxX 30 give midX 20 and width 20.
     */
    val midX: Float get() = (minX + maxX) / 2f
    val midY: Float get() = (minY + maxY) / 2f
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
}
