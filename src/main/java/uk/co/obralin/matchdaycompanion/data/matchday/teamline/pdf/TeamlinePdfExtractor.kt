/*
 * Turns a PDF file into per-page text in two forms, and wraps every failure it catches in a Result
 * holding a PdfExtractionError. extract checks the file, loads it with PDFBox and runs one
 * positioned stripper across all pages. It then walks the pages, pairing each page's own
 * position-sorted plain text with the lines grouped from that page's glyphs. It rejects the
 * document only when both forms are blank. diagnosticSummary turns a finished ExtractedPdfDocument
 * into a short multi-line report for logging.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import android.util.Log
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File

/**
 * Low-level PDF → positioned plain text (PDFBox). Does **not** parse squads.
 *
 * Each page carries both the stripper's position-sorted plain text and the positioned
 * lines grouped from the glyphs of the same page.
 */
object TeamlinePdfExtractor {

    private const val LOG_TAG = "CRFCTeamlinePdf"

    fun extract(file: File): Result<ExtractedPdfDocument> {
        // A missing or zero-byte file is rejected before PDFBox sees it, so it gets a fixed "file
        // missing or empty" message rather than a parser error.
        if (!file.exists() || file.length() == 0L) {
            return Result.failure(PdfExtractionError.PdfCouldNotBeOpened("file missing or empty"))
        }
        return try {
            // use is inline, so each return inside it leaves extract directly, and the document is
            // still closed on those early returns.
            PDDocument.load(file).use { document ->
                if (document.isEncrypted) {
                    return Result.failure(
                        PdfExtractionError.EncryptedPdf("document.isEncrypted=true"),
                    )
                }
                if (document.numberOfPages <= 0) {
                    return Result.failure(PdfExtractionError.ZeroPages())
                }

                val pages = mutableListOf<ExtractedPdfPage>()
                val plainTextParts = mutableListOf<String>()
                // Its getText result is thrown away; the loop below reads glyphsForPage
                // afterwards, so this full-range pass must finish before the loop starts.
                val positionedStripper = PositionedPdfTextStripper()
                positionedStripper.startPage = 1
                positionedStripper.endPage = document.numberOfPages
                positionedStripper.getText(document)

                // pageIndex is zero-based for getPage and glyphsForPage, while PDFTextStripper
                // pages are one-based, hence the +1 below.
                for (pageIndex in 0 until document.numberOfPages) {
                    val mediaBox = document.getPage(pageIndex).mediaBox
                    // If mediaBox is null, width and height stay null and pass through unchanged
                    // into the page and the grouper.
                    val pageWidth = mediaBox?.width
                    val pageHeight = mediaBox?.height

                    // A new stripper limited to one page keeps each page's plain text separate for
                    // its ExtractedPdfPage.
                    val stripper = PDFTextStripper()
                    stripper.startPage = pageIndex + 1
                    stripper.endPage = pageIndex + 1
                    stripper.sortByPosition = true
                    val rawPlain = stripper.getText(document)
                    // normalizeLineEndings replaces CRLF before lone CR, so "a\r\nb" becomes
                    // "a\nb" and not "a\n\nb".
                    val plainText = normalizeLineEndings(rawPlain)
                    plainTextParts.add(plainText)

                    val glyphs = positionedStripper.glyphsForPage(pageIndex)
                    val positionedLines = PositionedPdfLineGrouper.groupPage(
                        pageIndex = pageIndex,
                        glyphs = glyphs,
                        pageWidth = pageWidth,
                    )
                    pages.add(
                        ExtractedPdfPage(
                            pageIndex = pageIndex,
                            plainText = plainText,
                            positionedLines = positionedLines,
                            width = pageWidth,
                            height = pageHeight,
                        ),
                    )
                }

                // Pages are joined with one LF, so the parts "A" and "B" give "A\nB".
                val combined = plainTextParts.joinToString(separator = "\n")
                val hasPositionedText = pages.any { page ->
                    page.positionedLines.any { it.text.isNotBlank() }
                }
                // This fails only when both forms are empty: whitespace-only plain text still
                // passes if any positioned line has non-blank text, and the reverse also holds.
                if (!combined.any { !it.isWhitespace() } && !hasPositionedText) {
                    return Result.failure(PdfExtractionError.NoExtractableText("pageCount=${document.numberOfPages}"))
                }

                val extracted = ExtractedPdfDocument(
                    pageCount = document.numberOfPages,
                    pages = pages,
                    combinedPlainText = combined,
                )
                Log.d(
                    LOG_TAG,
                    "Extracted PDF pages=${extracted.pageCount} plainChars=${extracted.combinedPlainText.length} " +
                        "positionedLines=${extracted.pages.sumOf { it.positionedLines.size }}",
                )
                Result.success(extracted)
            }
        } catch (e: InvalidPasswordException) {
            Result.failure(PdfExtractionError.EncryptedPdf(e.message))
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Extraction failed: ${e.message}")
            Result.failure(PdfExtractionError.PdfCouldNotBeOpened(e.message))
        }
    }

    /**
     * Converts CRLF and lone CR line breaks to plain LF.
     */
    fun normalizeLineEndings(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n')

    /** Pretty-printed diagnostic summary of an extracted document. */
    fun diagnosticSummary(document: ExtractedPdfDocument, maxLines: Int = 8): String = buildString {
        appendLine("pageCount=${document.pageCount}")
        appendLine("combinedPlainChars=${document.combinedPlainText.length}")
        document.pages.forEach { page ->
            appendLine(
                "page=${page.pageIndex} plainChars=${page.plainText.length} " +
                    "positionedLines=${page.positionedLines.size} " +
                    "size=${page.width}x${page.height}",
            )
        }
        appendLine("firstPlainLines:")
        // Shows up to maxLines trimmed, non-empty lines of the combined text, counted across all
        // pages.
        document.combinedPlainText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(maxLines)
            .forEach { appendLine("  $it") }
        appendLine("firstPositionedLines:")
        // The positioned-line limit runs across pages: with maxLines 8 and five lines on page 0,
        // the last three come from page 1.
        document.pages.asSequence()
            .flatMap { page -> page.positionedLines.asSequence() }
            .take(maxLines)
            .forEach { line ->
                appendLine(
                    "  p${line.pageIndex} x=${"%.1f".format(line.minX)}..${"%.1f".format(line.maxX)} " +
                        "y=${"%.1f".format(line.minY)}..${"%.1f".format(line.maxY)} '${line.text}'",
                )
            }
    }.trimEnd()
}
