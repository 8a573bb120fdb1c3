/*
 * Collects positioned glyphs during PDFBox text extraction and stores them in lists keyed by
 * zero-based page index. The lists are filled by writeString while extraction runs, so
 * glyphsForPage only returns data after extraction has run. A page with no kept glyphs gives an
 * empty list.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

internal class PositionedPdfTextStripper : PDFTextStripper() {

    private val glyphsByPage = mutableMapOf<Int, MutableList<PositionedPdfLineGrouper.Glyph>>()

    init {
        // Text positions are sorted by position before they are handed to writeString.
        sortByPosition = true
    }

    fun glyphsForPage(pageIndex: Int): List<PositionedPdfLineGrouper.Glyph> =
        glyphsByPage[pageIndex] ?: emptyList()

    override fun writeString(text: String?, textPositions: MutableList<TextPosition>?) {
        if (textPositions.isNullOrEmpty()) return
        // currentPageNo counts from 1, so this converts it to a zero-based index.
        val pageIndex = currentPageNo - 1
        val pageGlyphs = glyphsByPage.getOrPut(pageIndex) { mutableListOf() }
        for (position in textPositions) {
            val ch = position.unicode ?: continue
            // Blank glyphs are dropped; the grouper later rebuilds word spaces from the gaps
            // between glyphs.
            if (ch.isBlank()) continue
            pageGlyphs.add(
                PositionedPdfLineGrouper.Glyph(
                    unicode = ch,
                    x = position.xDirAdj,
                    y = position.yDirAdj,
                    width = position.widthDirAdj,
                    height = position.heightDir
                )
            )
        }
    }
}
