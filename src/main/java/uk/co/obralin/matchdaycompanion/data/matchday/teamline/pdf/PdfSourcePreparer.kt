/*
 * Copies the bytes behind a content URI into a new cache file on the IO dispatcher and returns it
 * wrapped in a Result. Every failure path deletes the partial file first, then wraps a
 * PdfExtractionError. deleteTemporaryPdf removes that file afterwards.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a PDF URI to a temporary file in app cache and deletes such temporary files.
 */
class PdfSourcePreparer(private val context: Context) {

    suspend fun copyToTemporaryPdf(sourceUri: Uri): Result<File> = withContext(Dispatchers.IO) {
        val cacheDir = context.cacheDir
        // A random UUID in the name keeps concurrent copies from overwriting each other's file.
        val temp = File(cacheDir, "crfc-teamline-${UUID.randomUUID()}.pdf")
        try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(temp).use { out ->
                    input.copyTo(out)
                }
            } ?: run {
                temp.delete()
                return@withContext Result.failure(
                    PdfExtractionError.UriCouldNotBeOpened("openInputStream returned null"),
                )
            }
            // A zero-length copy, such as one from an empty source stream, is treated as a failure
            // and never returned.
            if (!temp.exists() || temp.length() == 0L) {
                temp.delete()
                return@withContext Result.failure(
                    PdfExtractionError.TemporaryCopyFailed("copied file missing or empty"),
                )
            }
            Result.success(temp)
        } catch (e: Exception) {
            temp.delete()
            Result.failure(
                PdfExtractionError.TemporaryCopyFailed(e.message),
            )
        }
    }

    fun deleteTemporaryPdf(file: File): Boolean {
        // A file that is already missing counts as deleted, so a second call still returns true;
        // false means delete failed.
        return if (file.exists()) file.delete() else true
    }
}
