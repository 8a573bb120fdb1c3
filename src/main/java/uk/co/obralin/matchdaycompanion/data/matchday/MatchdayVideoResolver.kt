/*
 * Turns a matchday action into a playback source for its video. Goal actions get their
 * zip-relative path from the goal resolver's plan. Other actions build it from the trimmed video
 * filename and the selected kit. Either path is then looked up among the imported video assets,
 * giving Ready with a content URI, Missing when no usable URI is found, or Unresolved when no path
 * can be formed.
 */
package uk.co.obralin.matchdaycompanion.data.matchday

import uk.co.obralin.matchdaycompanion.data.AssetMediaType
import uk.co.obralin.matchdaycompanion.data.AssetStoragePaths
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.MatchdayVideoAvailability
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowAnswers

object MatchdayVideoResolver {
    fun resolveStandardVideo(
        action: MatchdayAction,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
    ): PlaybackSource {
        // Trimming first means a filename of only whitespace counts as unconfigured and returns
        // Unresolved.
        val filename = action.videoFilename.trim()
        if (filename.isEmpty()) {
            return PlaybackSource.Unresolved("Video filename is not configured.")
        }
        val zipPath = MatchdayVideoAvailability.zipRelativeVideoPath(filename, selectedKit)
            ?: return PlaybackSource.Unresolved("Video path could not be resolved.")
        return playbackSourceForPath(zipPath, assetIndex)
    }

    fun resolve(
        action: MatchdayAction,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
        answers: MatchdayWorkflowAnswers = MatchdayWorkflowAnswers(),
        match: Match? = null,
    ): PlaybackSource {
        if (MatchdayGoalVideoResolver.isGoalAction(action)) {
            // Goal actions skip the filename checks, so this branch only ever yields Ready or
            // Missing, never Unresolved.
            return playbackSourceForPath(
                MatchdayGoalVideoResolver.plan(action, match, selectedKit, assetIndex, answers).relativePath,
                assetIndex,
            )
        }
        return resolveStandardVideo(action, selectedKit, assetIndex)
    }

    private fun playbackSourceForPath(
        zipRelativePath: String,
        assetIndex: ImportedAssetIndex?,
    ): PlaybackSource {
        val displayPath = AssetStoragePaths.videoDisplayPath(zipRelativePath)
        // The asset must be a video and match the exact path. If several assets match, the first
        // one wins. A null index gives Missing.
        val asset = assetIndex?.assets?.firstOrNull {
            it.mediaType == AssetMediaType.VIDEO && it.relativePath == zipRelativePath
        }
        // A null or blank URI is handled the same as a missing asset.
        val uri = asset?.contentUri?.trim().orEmpty()
        return if (uri.isNotEmpty()) {
            PlaybackSource.Ready(uri, zipRelativePath, displayPath)
        } else {
            PlaybackSource.Missing(zipRelativePath, displayPath)
        }
    }

    /**
     * Ready and Missing both carry the zip and display paths for showing the file. Unresolved
     * carries only a reason.
     */
    sealed class PlaybackSource {
        data class Ready(
            val contentUri: String,
            val zipRelativePath: String,
            val displayPath: String,
        ) : PlaybackSource()

        data class Missing(
            val zipRelativePath: String,
            val displayPath: String,
        ) : PlaybackSource()

        data class Unresolved(
            val reason: String,
        ) : PlaybackSource()
    }
}
