/*
 * Copies a package from its URI into a temporary zip, starts an import trace, then inspects the
 * copy off the main thread. Success returns the kept copy with its inspection result. An
 * inspection failure deletes the copy first, and a copy failure is traced and returned as is.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitialPackageValidator(private val context: Context) {

    private val zipSourcePreparer = ZipSourcePreparer(context)
    private val zipPackageInspector = ZipPackageInspector()

    /**
     * On success the temporary zip is not deleted here; it is passed on inside
     * ValidatedInitialPackage for later steps.
     */
    suspend fun validate(sourceUri: Uri): Result<ValidatedInitialPackage> = withContext(Dispatchers.IO) {
        // Inspection runs only after the copy succeeds, so it always reads the local file and
        // never the URI.
        val preparedResult = zipSourcePreparer.copyToTemporaryZip(sourceUri)
        // Both branches start the trace; a failed copy logs a null temporary path and then records
        // the error.
        preparedResult.fold(
            onSuccess = { copiedZip ->
                ZipImportTraceLogger.startImport(
                    ZipImportStartContext(
                        packageUri = sourceUri.toString(),
                        packageDisplayName = resolveDisplayName(sourceUri),
                        tempZipPath = copiedZip.absolutePath,
                        timestamp = Instant.now().toString(),
                    )
                )
                zipPackageInspector.inspect(copiedZip).fold(
                    onSuccess = { inspection -> Result.success(ValidatedInitialPackage(copiedZip, inspection)) },
                    onFailure = { Result.failure(it) },
                ).also { result ->
                    // A package that fails inspection leaves no temporary copy behind.
                    if (result.isFailure) {
                        zipSourcePreparer.deleteTemporaryZip(copiedZip)
                    }
                }
            },
            onFailure = { error ->
                ZipImportTraceLogger.startImport(
                    ZipImportStartContext(
                        packageUri = sourceUri.toString(),
                        packageDisplayName = resolveDisplayName(sourceUri),
                        tempZipPath = null,
                        timestamp = Instant.now().toString(),
                    )
                )
                ZipImportTraceLogger.logImportFailed(error)
                Result.failure(error)
            },
        )
    }

    /**
     * Returns null when the query gives no cursor or an empty cursor, or throws, so a missing name
     * never fails validation.
     */
    private fun resolveDisplayName(uri: Uri): String? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
