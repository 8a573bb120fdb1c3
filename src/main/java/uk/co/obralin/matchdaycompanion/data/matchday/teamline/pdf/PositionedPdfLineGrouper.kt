/*
 * Turns one page's positioned glyphs into text lines with bounding boxes. groupPage sorts glyphs
 * top to bottom, then left to right, and gathers them into rows by vertical closeness. It then
 * cuts each row into segments at wide horizontal gaps and rebuilds each segment's text with word
 * spaces. The tolerances for rows, segments and spaces all scale with average glyph size, so they
 * adapt to the page's font size.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import kotlin.math.abs
import kotlin.math.max

internal object PositionedPdfLineGrouper {
    data class Glyph(
        val unicode: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float
    )

    fun groupPage(pageIndex: Int, glyphs: List<Glyph>, pageWidth: Float?): List<PositionedPdfLine> {
        if (glyphs.isEmpty()) return emptyList()
        val avgHeight = glyphs.map { it.height }.average().toFloat().coerceAtLeast(1f)
        /**
         * The row tolerance is 60% of the average glyph height, clamped to the range 1.5 to 8; for
         * example, an average height of 10 gives 6, and an average height of 2 gives 1.2, which is
         * raised to 1.5.
         */
        val verticalTolerance = (avgHeight * 0.6f).coerceIn(1.5f, 8f)
        val sorted = glyphs.sortedWith(compareBy<Glyph> { it.y }.thenBy { it.x })

        // A glyph joins the last row when it sits close to that row's average baseline.
        val rows = mutableListOf<MutableList<Glyph>>()
        for (glyph in sorted) {
            val row = rows.lastOrNull()
            // Only the last row is checked, which works because the glyphs are sorted by y; the
            // row's average y is recomputed for every glyph, so a row's reference baseline can
            // drift as glyphs join it.
            if (row != null && abs(glyph.y - row.map { it.y }.average().toFloat()) <= verticalTolerance) {
                row.add(glyph)
            } else {
                rows.add(mutableListOf(glyph))
            }
        }

        val lines = mutableListOf<PositionedPdfLine>()
        for (row in rows) {
            val ordered = row.sortedBy { it.x }
            val avgCharWidth = ordered.map { it.width }.average().toFloat().coerceAtLeast(1f)
            // For example, an average width of 6 gives a threshold of 13.2, while an average width
            // of 4 gives 8.8, which the floor raises to 12.
            val columnGapThreshold = max(avgCharWidth * 2.2f, 12f)
            val segments = splitByHorizontalGap(ordered, columnGapThreshold)
            for (segment in segments) {
                val text = rebuildText(segment)
                if (text.isBlank()) continue
                val minX = segment.minOf { it.x }
                val minY = segment.minOf { it.y }
                // The box spans from the smallest glyph origin to the farthest glyph right edge (x
                // + width) and bottom edge (y + height).
                val maxX = segment.maxOf { it.x + it.width }
                val maxY = segment.maxOf { it.y + it.height }
                lines.add(
                    PositionedPdfLine(
                        pageIndex = pageIndex,
                        text = text,
                        minX = minX,
                        minY = minY,
                        maxX = maxX,
                        maxY = maxY
                    )
                )
            }
        }

        /**
         * Splitting rows into segments breaks the y-then-x order, so the lines are re-sorted by
         * their top edge and then their left edge.
         */
        return lines.sortedWith(compareBy<PositionedPdfLine> { it.minY }.thenBy { it.minX })
    }

    // Splits an x-ordered row into separate segments wherever the gap between glyphs is wide, e.g. table columns.
    private fun splitByHorizontalGap(ordered: List<Glyph>, gapThreshold: Float): List<List<Glyph>> {
        if (ordered.isEmpty()) return emptyList()

        val segments = mutableListOf<List<Glyph>>()
        var current = mutableListOf(ordered.first())
        for (i in 1 until ordered.size) {
            val prev = ordered[i - 1]
            val next = ordered[i]
            // The gap is measured from the previous glyph's right edge, so touching or overlapping
            // glyphs give a gap of zero or less and stay together.
            val gap = next.x - (prev.x + prev.width)
            if (gap > gapThreshold) {
                segments.add(current)
                current = mutableListOf(next)
            } else {
                current.add(next)
            }
        }
        // The open segment is only added here, so a row of one glyph still yields one segment.
        segments.add(current)
        return segments
    }

    private fun rebuildText(glyphs: List<Glyph>): String {
        if (glyphs.isEmpty()) return ""
        val out = StringBuilder()
        var previous: Glyph? = null
        for (glyph in glyphs) {
            val char = glyph.unicode
            if (char.isEmpty()) continue
            // Insert a word space when the gap to the previous glyph is large relative to glyph width.
            if (previous != null) {
                val gap = glyph.x - (previous.x + previous.width)
                // For example, with glyph widths 5 and 6 the threshold is 2.1, so a gap of 3
                // inserts one space.
                val spaceThreshold = max(previous.width, glyph.width) * 0.35f
                if (gap > spaceThreshold && !out.endsWith(' ') && !char.first().isWhitespace()) {
                    out.append(' ')
                }
            }
            out.append(char)
            previous = glyph
        }
        // Carriage returns become newlines, runs of spaces and tabs collapse to one space, and the
        // ends are trimmed.
        return out.toString()
            .replace('\r', '\n')
            .replace(Regex("[ \\t]+"), " ")
            .trim()
    }
}
