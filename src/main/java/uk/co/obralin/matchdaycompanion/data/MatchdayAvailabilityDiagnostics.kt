/*
 * Writes debug log lines that explain how event videos resolve. One routine walks the imported
 * asset index for event-category videos from a single import batch and logs how each one's URI
 * resolves. The other walks the matchday actions and runs MatchdayVideoAvailability.resolve for
 * the selected kit. It logs that result alongside a resolver diagnosis and every indexed path that
 * shares the expected filename.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.util.Log
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoUriResolver

object MatchdayAvailabilityDiagnostics {

    const val LOG_TAG = "CRFCEventAvailability"

    fun logImportedEventAssets(
        context: Context,
        index: ImportedAssetIndex,
        importedAt: String
    ) {
        // Only VIDEO assets whose second path segment is events and whose importedAt equals the
        // given string pass, so goal videos and other import batches are skipped.
        index.assets
            .filter { asset ->
                asset.mediaType == AssetMediaType.VIDEO &&
                    MatchdayAssetPaths.assetCategoryForZipRelativePath(asset.relativePath) ==
                    MatchdayAssetPaths.EVENTS_CATEGORY &&
                    asset.importedAt == importedAt
            }
            .forEach { asset ->
                val diagnostic = MatchdayVideoUriResolver.diagnose(
                    context = context,
                    zipRelativePath = asset.relativePath,
                    cachedUri = asset.contentUri
                )
                Log.d(
                    LOG_TAG,
                    "importedEvent filename=${asset.displayName} " +
                        "destination=${AssetStoragePaths.videoDisplayPath(asset.relativePath)} " +
                        "mediaStoreUri=${asset.contentUri} rows=${diagnostic.mediaStoreRows.size} " +
                        "resolvedUri=${diagnostic.resolvedUri} fileExists=${diagnostic.resolvedUriReadable}"
                )
            }
    }

    fun logTiles(
        context: Context,
        actions: List<MatchdayAction>,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
        activeMatchId: String
    ) {
        actions.forEach { action ->
            val result = MatchdayVideoAvailability.resolve(
                action = action,
                selectedKit = selectedKit,
                assetIndex = assetIndex
            )
            // When availability gives no expected path, no diagnosis runs and the log line falls
            // back to 0 rows, fileExists=false and directoryInvalidated=false.
            val diagnostic = result.expectedRelativePath?.let { expectedPath ->
                MatchdayVideoUriResolver.diagnose(
                    context = context,
                    zipRelativePath = expectedPath,
                    cachedUri = result.selectedAsset?.contentUri
                )
            }
            // Collects every indexed video with the same display name in any kit or category,
            // sorted for stable output, so the log shows where a same-named file sits when the
            // expected path misses; it is empty when no filename is expected.
            val indexedSameFilenamePaths = result.expectedFilename
                ?.let { expectedFilename ->
                    assetIndex?.assets.orEmpty()
                        .filter { asset ->
                            asset.mediaType == AssetMediaType.VIDEO &&
                                asset.displayName == expectedFilename
                        }
                        .map { asset -> asset.relativePath }
                        .sorted()
                }
                .orEmpty()
            Log.d(
                LOG_TAG,
                "eventId=${action.id} enabled=${result.available} reason=${result.reason} " +
                    "expectedFilename=${result.expectedFilename} " +
                    "expectedRelativePath=${result.expectedRelativePath} " +
                    "resolvedUri=${diagnostic?.resolvedUri} " +
                    "mediaStoreRows=${diagnostic?.mediaStoreRows?.size ?: 0} " +
                    "fileExists=${diagnostic?.resolvedUriReadable ?: false} " +
                    "selectedKit=${selectedKit.folderName} " +
                    "activeMatchId=$activeMatchId " +
                    "directoryInvalidated=${diagnostic?.directoryInvalidated ?: false} " +
                    "indexedSameFilenamePaths=$indexedSameFilenamePaths"
            )
        }
    }
}
