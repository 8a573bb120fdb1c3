package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

/** Muted, looping playback settings for preview media. */
object MatchdayPreviewPlayerPolicy {
    const val REPEAT_MODE: Int = 1
    /**
     * Zero volume keeps preview playback silent.
     */
    const val PREVIEW_VOLUME: Float = 0f
    const val SURFACE_TYPE_TEXTURE_VIEW = "texture_view"
    const val SURFACE_TYPE_SURFACE_VIEW = "surface_view"
}
