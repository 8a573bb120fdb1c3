/*
 * Clears imported data on the IO dispatcher. It first deletes the media entries listed in the
 * saved index, then deletes the private files. The result is a partial failure if any eligible
 * media deletion did not succeed.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportedDataResetManager(private val context: Context) {
    private val indexRepository = ImportedAssetIndexRepository(context)
    private val mediaInstaller = MediaAssetInstaller(context)
    private val privateInstaller = PrivateAssetInstaller(context)

    suspend fun reset(): ResetOutcome = withContext(Dispatchers.IO) {
        // With no readable index the media entries cannot be found, so only the private files are
        // cleared and the reset reports success.
        val index = indexRepository.loadIndex()
            ?: run {
                privateInstaller.deleteAllPrivateFiles()
                return@withContext ResetOutcome.Success
            }

        var hadFailure = false
        // A failed deletion does not stop the loop. Every eligible asset is tried, and hadFailure
        // records any failure.
        ImportedAssetIndexRepository.assetsEligibleForMediaDeletion(index).forEach { asset ->
            val contentUri = asset.contentUri
            if (contentUri.isNullOrBlank() || !mediaInstaller.deleteManagedMedia(contentUri, asset.mediaType)) {
                hadFailure = true
            }
        }

        // Private files are deleted whether or not media deletion failed, so the outcome only
        // shows whether the media cleanup was complete.
        privateInstaller.deleteAllPrivateFiles()
        if (hadFailure) {
            ResetOutcome.PartialFailure(
                "Some indexed media files could not be deleted. Private data was cleared.",
            )
        } else {
            ResetOutcome.Success
        }
    }
}
