/*
 * Brings the imported asset index in line with the video URIs the current actions need. The public
 * entry turns each action's video filename into a zip-relative path for the selected kit. It then
 * passes those paths and a resolver callback to the internal routine, whose loop needs no Context.
 * For each path, the loop finds any existing video record and asks the callback for a readable
 * URI. It upserts a record only when that URI is new or differs.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.time.Instant
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoUriResolver

object MatchdayEventAssetIndexReconciler {

    fun reconcile(
        context: Context,
        actions: List<MatchdayAction>,
        selectedKit: MatchdayKit,
        currentIndex: ImportedAssetIndex?
    ): ImportedAssetIndex? {
        // Actions without a usable filename map to null and drop out; distinct keeps actions that
        // share a video from resolving it twice.
        val requiredPaths = actions
            .mapNotNull { action ->
                MatchdayVideoAvailability.zipRelativeVideoPath(action.videoFilename, selectedKit)
            }
            .distinct()
        return reconcile(
            currentIndex = currentIndex,
            requiredPaths = requiredPaths,
            resolveExactUri = { relativePath, fallbackContentUri ->
                MatchdayVideoUriResolver.resolveReadableUri(
                    context = context,
                    zipRelativePath = relativePath,
                    cachedUri = fallbackContentUri
                )
            }
        )
    }

    // Returns the original index unless at least one video URI was added or changed.
    internal fun reconcile(
        currentIndex: ImportedAssetIndex?,
        requiredPaths: List<String>,
        resolveExactUri: (relativePath: String, fallbackContentUri: String?) -> String?
    ): ImportedAssetIndex? {
        val timestamp = Instant.now().toString()
        var nextIndex = currentIndex
        var changed = false

        requiredPaths.forEach { relativePath ->
            val existing = nextIndex?.assets
                ?.firstOrNull { asset ->
                    asset.mediaType == AssetMediaType.VIDEO &&
                        asset.relativePath == relativePath
                }
            val resolvedUri = resolveExactUri(
                relativePath,
                existing?.contentUri
            ) ?: return@forEach
            if (existing?.contentUri == resolvedUri) return@forEach
            // Each upsert builds on nextIndex, so earlier updates in the loop carry forward; an
            // existing record keeps its importedAt, while a new one takes this run's timestamp.
            nextIndex = ImportedAssetIndexRepository.upsertAssetRecord(
                currentIndex = nextIndex,
                asset = ImportedAsset(
                    relativePath,
                    AssetMediaType.VIDEO,
                    resolvedUri,
                    null,
                    AssetStoragePaths.privateFileName(relativePath),
                    existing?.importedAt ?: timestamp
                ),
                packageId = nextIndex?.packageId.orEmpty()
            )
            changed = true
        }

        // Returns the very same index object when nothing changed.
        return if (changed) nextIndex else currentIndex
    }
}
