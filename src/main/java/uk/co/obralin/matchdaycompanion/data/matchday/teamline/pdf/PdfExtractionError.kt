/*
 * Models PDF text-extraction failures as a sealed exception hierarchy, so callers can throw them
 * and a when expression can match every subtype exhaustively. Each subtype fixes its own
 * user-facing message and passes an optional detail through as debugDetail, and that message also
 * becomes the Exception message.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

/**
 * Typed failures for PDF → text extraction. [userMessage] is the user-facing message;
 * [debugDetail] is optional extra detail.
 */
sealed class PdfExtractionError(
    val userMessage: String,
    val debugDetail: String? = null,
) : Exception(userMessage) {

    /**
     * Each subtype is a data class, so two instances carrying the same detail compare equal.
     */
    data class EncryptedPdf(val detail: String? = null) : PdfExtractionError(
        userMessage = "This PDF is password-protected and can’t be opened.",
        debugDetail = detail,
    )

    data class NoExtractableText(val detail: String? = null) : PdfExtractionError(
        userMessage = "This PDF contains no extractable text.",
        debugDetail = detail,
    )

    data class PdfCouldNotBeOpened(val detail: String? = null) : PdfExtractionError(
        userMessage = "Couldn’t open PDF.",
        debugDetail = detail,
    )

    data class TemporaryCopyFailed(val detail: String? = null) : PdfExtractionError(
        userMessage = "Couldn’t copy the PDF for import.",
        debugDetail = detail,
    )

    data class UnexpectedFailure(val detail: String? = null) : PdfExtractionError(
        userMessage = "PDF extraction failed unexpectedly.",
        debugDetail = detail,
    )

    data class UriCouldNotBeOpened(val detail: String? = null) : PdfExtractionError(
        userMessage = "Couldn’t open the selected PDF.",
        debugDetail = detail,
    )

    /**
     * Covers a document with no pages at all, unlike NoExtractableText.
     */
    data class ZeroPages(val detail: String? = null) : PdfExtractionError(
        userMessage = "This PDF has no pages.",
        debugDetail = detail,
    )
}
