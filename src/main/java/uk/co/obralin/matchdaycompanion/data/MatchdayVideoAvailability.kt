/*
 * Decides whether an action's event video is in the imported asset index. resolve trims the
 * action's filename, maps it through MatchdayAssetPaths to a kit-specific relative path, and keeps
 * the indexed VIDEO assets whose relativePath equals that path exactly. isVideoAvailable runs the
 * same lookup and returns only the resulting flag.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchdayVideoAvailability {
    data class Result(
        val available: Boolean,
        val reason: String,
        val expectedFilename: String?,
        val expectedRelativePath: String?,
        val matchingAssets: List<ImportedAsset>,
    ) {
        /**
         * The first match in index order. It is null whenever nothing matched, which includes the
         * unavailable and no-video-required results.
         */
        val selectedAsset: ImportedAsset?
            get() = matchingAssets.firstOrNull()
    }

    fun zipRelativeVideoPath(videoFilename: String, selectedKit: MatchdayKit): String? =
        MatchdayAssetPaths.eventVideoPath(selectedKit, videoFilename)

    fun isVideoAvailable(
        action: MatchdayAction,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
    ): Boolean = resolve(action, selectedKit, assetIndex).available

    fun resolve(
        action: MatchdayAction,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
    ): Result {
        val expectedFilename = action.videoFilename.trim()
        // A null path means the action needs no static video, so it counts as available and has no
        // expected filename or path.
        val expectedPath = zipRelativeVideoPath(expectedFilename, selectedKit)
            ?: return Result(
                available = true,
                reason = "No static video required",
                expectedFilename = null,
                expectedRelativePath = null,
                matchingAssets = emptyList(),
            )

        // A null index is treated as an empty list here. Matching uses exact string equality, so a
        // path that differs in prefix or letter case does not match.
        val matches = assetIndex?.assets.orEmpty().filter { asset ->
            asset.mediaType == AssetMediaType.VIDEO &&
                asset.relativePath == expectedPath
        }
        if (matches.isNotEmpty()) {
            return Result(
                available = true,
                reason = "Required event video indexed",
                expectedFilename = expectedFilename,
                expectedRelativePath = expectedPath,
                matchingAssets = matches,
            )
        }

        // The reason tells apart a missing index from an index that lacks the expected file.
        return Result(
            available = false,
            reason = if (assetIndex == null) {
                "Imported asset index is missing or unreadable"
            } else {
                "No indexed video exactly matches $expectedPath"
            },
            expectedFilename = expectedFilename,
            expectedRelativePath = expectedPath,
            matchingAssets = emptyList(),
        )
    }
}
