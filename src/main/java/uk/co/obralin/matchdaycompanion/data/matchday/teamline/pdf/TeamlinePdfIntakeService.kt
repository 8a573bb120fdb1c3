/*
 * Implements the Uri intake on the IO dispatcher. It copies the Uri's content to a temporary PDF,
 * hands that file to TeamlinePdfExtractor, and deletes the copy whether extraction succeeds or
 * fails. Every result is returned as a PdfExtractionOutcome. Each outcome reports whether the
 * temporary file was removed.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TeamlinePdfIntakeService(context: Context) : TeamlinePdfIntake {

    companion object {
        private const val LOG_TAG = "CRFCTeamlinePdf"
    }

    private val appContext: Context = context.applicationContext
    private val sourcePreparer = PdfSourcePreparer(appContext)

    override suspend fun extractFromUri(uri: Uri): PdfExtractionOutcome = withContext(Dispatchers.IO) {
        val copied = sourcePreparer.copyToTemporaryPdf(uri)
        // A failed copy returns at once and never reaches the cleanup below; a cause that is not
        // already a PdfExtractionError is wrapped as TemporaryCopyFailed.
        copied.exceptionOrNull()?.let { error ->
            val pdfError = error as? PdfExtractionError
                ?: PdfExtractionError.TemporaryCopyFailed(error.message)
            return@withContext PdfExtractionOutcome.Failure(pdfError, temporaryFileDeleted = true)
        }

        val temporaryFile = copied.getOrThrow()
        var deleted = false
        // Extraction failures that are not PdfExtractionError become UnexpectedFailure. The catch
        // also covers anything extract throws despite returning a Result.
        val outcome: PdfExtractionOutcome = try {
            val extracted = TeamlinePdfExtractor.extract(temporaryFile)
            val error = extracted.exceptionOrNull()
            if (error == null) {
                PdfExtractionOutcome.Success(
                    document = extracted.getOrThrow(),
                    temporaryFileDeleted = false,
                )
            } else {
                val pdfError = error as? PdfExtractionError
                    ?: PdfExtractionError.UnexpectedFailure(error.message)
                PdfExtractionOutcome.Failure(pdfError, temporaryFileDeleted = false)
            }
        } catch (exception: Exception) {
            PdfExtractionOutcome.Failure(
                PdfExtractionError.UnexpectedFailure(exception.message),
                temporaryFileDeleted = false,
            )
        } finally {
            // Runs on every path once a copy exists, and it runs after the outcome above has
            // already been built.
            deleted = sourcePreparer.deleteTemporaryPdf(temporaryFile)
            Log.d(LOG_TAG, "Temp cleanup deleted=$deleted")
        }
        // The outcome was built with temporaryFileDeleted=false before deletion ran, so it is
        // copied here with the real result.
        when (outcome) {
            is PdfExtractionOutcome.Success -> outcome.copy(temporaryFileDeleted = deleted)
            is PdfExtractionOutcome.Failure -> outcome.copy(temporaryFileDeleted = deleted)
        }
    }
}
