/*
 * Copies the bytes behind a picked URI into a timestamp-named .zip in the app cache on the IO
 * dispatcher, and returns that File as a Result so later import steps can read a plain file. Every
 * failure is reported as COULD_NOT_READ_PACKAGE, and callers pass the file to deleteTemporaryZip
 * when they are done.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a user-selected SAF URI to the app cache for validation/import.
 */
class ZipSourcePreparer(
    private val context: Context
) {
    suspend fun copyToTemporaryZip(sourceUri: Uri): Result<File> = withContext(Dispatchers.IO) {
        val tempZip = File(context.cacheDir, "crfc-import-${System.currentTimeMillis()}.zip")

        try {
            val input = context.contentResolver.openInputStream(sourceUri)
            // The provider can return a null stream when it has nothing to open; nothing has been
            // written to the cache at this point.
            if (input == null) {
                tempZip.delete()
                return@withContext Result.failure(
                    ImportException(ImportFailureReason.COULD_NOT_READ_PACKAGE)
                )
            }
            input.use { stream ->
                tempZip.outputStream().use { output ->
                    stream.copyTo(output)
                }
            }
            Result.success(tempZip)
        } catch (e: Exception) {
            // An exception partway through the copy would leave a partial file, so it is removed,
            // and the original cause is not passed on.
            tempZip.delete()
            Result.failure(ImportException(ImportFailureReason.COULD_NOT_READ_PACKAGE))
        }
    }

    fun deleteTemporaryZip(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }
}
