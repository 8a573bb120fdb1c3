/*
 * Contract for turning a content Uri into a PDF extraction outcome.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import android.net.Uri

interface TeamlinePdfIntake {
    suspend fun extractFromUri(uri: Uri): PdfExtractionOutcome
}
