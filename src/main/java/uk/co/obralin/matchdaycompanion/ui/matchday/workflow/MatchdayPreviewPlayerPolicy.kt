/*
 * Sets preview media to repeat one item at zero volume and names two surface type keys.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.media3.common.Player

/** Muted, looping playback settings for preview media. */
object MatchdayPreviewPlayerPolicy {
    const val REPEAT_MODE: Int = Player.REPEAT_MODE_ONE
    const val PREVIEW_VOLUME: Float = 0f
    const val SURFACE_TYPE_TEXTURE_VIEW = "texture_view"
    const val SURFACE_TYPE_SURFACE_VIEW = "surface_view"
}
