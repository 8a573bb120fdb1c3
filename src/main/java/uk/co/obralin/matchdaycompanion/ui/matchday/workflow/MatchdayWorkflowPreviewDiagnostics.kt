/*
 * Writes preview-screen diagnostics to the Android log under one tag. logPreviewEntered builds a
 * multi-line summary from a preview result, taking counts and selection from a Ready result and
 * classifying the video state, while logMarker logs short one-line markers. Neither function keeps
 * state, so they can be called in any order.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import android.util.Log

import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreview

private const val LOG_TAG = "CRFCWorkflowPreview"

object MatchdayWorkflowPreviewDiagnostics {
    fun logPreviewEntered(
        actionId: String,
        phase: MatchdayWorkflowPhase,
        preview: MatchdayWorkflowPreview,
        videoReadable: Boolean?,
        playerCreated: Boolean,
        uiBranch: String,
    ) {
        // When the preview is not Ready, ready is null and the next three values fall back to 0,
        // -1 and 0.
        val ready = preview as? MatchdayWorkflowPreview.Ready
        val templateCount = ready?.resolvedOutputs?.size ?: 0
        val selectedIndex = ready?.selectedOutputIndex ?: -1
        val selectedTextLength = ready?.selectedOutputText?.length ?: 0
        // Branches are checked in order, so a Ready video with an error message wins. A non-Ready
        // preview that is not Error gives "missing", because isNullOrBlank is true on null.
        // videoReadable counts only for Ready previews with a non-blank URI.
        val videoState =
            when {
                ready != null && ready.video.errorMessage != null -> "unavailable"
                ready == null && preview is MatchdayWorkflowPreview.Error -> "template_error"
                ready?.video?.contentUri.isNullOrBlank() -> "missing"
                videoReadable == true -> "readable"
                videoReadable == false -> "unreadable"
                else -> "unknown"
            }
        Log.i(
            LOG_TAG,
            """
            PREVIEW SCREEN ENTERED
            Action id: $actionId
            Workflow phase: ${phase::class.simpleName}
            Preview result type: ${preview::class.simpleName ?: ""}
            Resolved template count: $templateCount
            Selected template index: $selectedIndex
            Selected text length: $selectedTextLength
            Video resolution state: $videoState
            Video URI: ${ready?.video?.contentUri ?: "none"}
            Video readable: ${videoReadable ?: "n/a"}
            Player created: $playerCreated
            Preview UI branch: $uiBranch
            """.trimIndent(),
        )
    }

    fun logMarker(marker: String, detail: String = "") {
        // The joining space is left out when detail is empty, so logMarker("X") logs just "X".
        Log.i(LOG_TAG, if (detail.isEmpty()) marker else "$marker $detail")
    }
}
