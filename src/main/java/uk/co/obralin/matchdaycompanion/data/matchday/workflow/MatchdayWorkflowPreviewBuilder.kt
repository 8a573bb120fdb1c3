/*
 * Builds workflow previews from a session and match. Templates are resolved first, and a
 * resolution error becomes an Error preview. Otherwise the session's selected index is checked
 * against the output count, and the video lookup result is mapped onto preview video fields.
 * validatePlayback takes a built preview and, given an Android Context, turns its zip path into a
 * readable URI or an error. toResolvedPresentation copies a Ready preview into a presentation
 * record.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import android.content.Context
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoResolver
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoUriResolver

object MatchdayWorkflowPreviewBuilder {

    /**
     * Scores default to zero and go only to template resolution, not to the video lookup.
     */
    fun build(
        session: MatchdayWorkflowSession,
        match: Match,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
        homeScore: Int = 0,
        awayScore: Int = 0,
    ): MatchdayWorkflowPreview {
        val action = session.action
        val resolution = MatchdayTemplateEngine.resolve(
            action = action,
            match = match,
            answers = session.answers,
            homeScore = homeScore,
            awayScore = awayScore,
        )

        // A template failure returns here, so no video lookup happens for that action.
        if (resolution is MatchdayTemplateResolution.Error) {
            return MatchdayWorkflowPreview.Error(
                actionId = action.id,
                actionTitle = action.title,
                message = resolution.message,
            )
        }

        // The cast relies on the Error case having returned above; any other resolution type would
        // throw ClassCastException here.
        val resolvedTemplates = (resolution as MatchdayTemplateResolution.Success).resolvedTemplates
        // A stale index from the session, e.g. 4 when only two templates resolve, falls back to 0.
        val selectedIndex = reconcileSelectedIndex(
            previousIndex = session.selectedOutputIndex,
            outputCount = resolvedTemplates.size,
        )

        val playback = MatchdayVideoResolver.resolve(
            action = action,
            selectedKit = selectedKit,
            assetIndex = assetIndex,
            answers = session.answers,
            match = match,
        )
        // Missing keeps both paths so the message can name where the file was expected; Unresolved
        // has no path and passes on the resolver's reason.
        val previewVideo = when (playback) {
            is MatchdayVideoResolver.PlaybackSource.Ready -> MatchdayWorkflowPreviewVideo(
                contentUri = playback.contentUri,
                zipRelativePath = playback.zipRelativePath,
                displayPath = playback.displayPath,
                errorMessage = null,
            )

            is MatchdayVideoResolver.PlaybackSource.Missing -> MatchdayWorkflowPreviewVideo(
                contentUri = null,
                zipRelativePath = playback.zipRelativePath,
                displayPath = playback.displayPath,
                errorMessage = "Video not found at ${playback.displayPath}.",
            )

            is MatchdayVideoResolver.PlaybackSource.Unresolved -> MatchdayWorkflowPreviewVideo(
                contentUri = null,
                zipRelativePath = null,
                displayPath = null,
                errorMessage = playback.reason,
            )
        }

        // The session's edited text is carried through as is, so it overrides whichever output is
        // selected.
        return MatchdayWorkflowPreview.Ready(
            actionId = action.id,
            actionTitle = action.title,
            resolvedOutputs = resolvedTemplates,
            selectedOutputIndex = selectedIndex,
            editedOutput = session.editedOutput,
            video = previewVideo,
        )
    }

    /**
     * The text is whatever Ready exposes as selected, edit included, and the MIME type is fixed to
     * MP4 whatever the file is.
     */
    fun toResolvedPresentation(
        session: MatchdayWorkflowSession,
        match: Match,
        preview: MatchdayWorkflowPreview.Ready,
    ): MatchdayResolvedPresentation = MatchdayResolvedPresentation(
        transactionId = session.transaction.id,
        matchId = match.matchId,
        actionId = preview.actionId,
        actionTitle = preview.actionTitle,
        text = preview.selectedOutputText,
        videoContentUri = preview.video.contentUri,
        videoZipRelativePath = preview.video.zipRelativePath,
        videoDisplayPath = preview.video.displayPath,
        mimeType = "video/mp4",
    )

    /**
     * Error previews and videos that already carry an error come back unchanged; otherwise the
     * result is a copy holding either the readable URI or a null URI with an error naming the kit.
     */
    fun validatePlayback(
        context: Context,
        preview: MatchdayWorkflowPreview,
        selectedKit: MatchdayKit,
    ): MatchdayWorkflowPreview {
        if (preview !is MatchdayWorkflowPreview.Ready) return preview
        val video = preview.video
        if (video.errorMessage != null) return preview
        // A null or whitespace-only path becomes empty, which skips the resolver and falls into
        // the failure branch below.
        val zipRelativePath = video.zipRelativePath?.trim().orEmpty()
        val resolvedUri = zipRelativePath.takeIf { it.isNotEmpty() }
            ?.let { MatchdayVideoUriResolver.resolveReadableUri(context, it, video.contentUri) }
        if (resolvedUri.isNullOrBlank()) {
            // The message uses the last path segment, e.g. "clips/goal.mp4" gives "goal.mp4", or
            // "video" when the path is empty.
            val displayName = zipRelativePath.substringAfterLast('/').ifBlank { "video" }
            return preview.copy(
                video = video.copy(
                    contentUri = null,
                    errorMessage = "$displayName could not be opened from the ${selectedKit.displayName} kit folder.",
                ),
            )
        }
        // On success the resolved URI replaces the contentUri the builder stored.
        return preview.copy(
            video = video.copy(
                contentUri = resolvedUri,
                errorMessage = null,
            ),
        )
    }

    /**
     * A count of zero or less gives 0, which selectedOutputText then turns into an empty string
     * because the list has no element 0.
     */
    fun reconcileSelectedIndex(previousIndex: Int, outputCount: Int): Int {
        if (outputCount <= 0) return 0
        return if (previousIndex in 0 until outputCount) previousIndex else 0
    }
}
