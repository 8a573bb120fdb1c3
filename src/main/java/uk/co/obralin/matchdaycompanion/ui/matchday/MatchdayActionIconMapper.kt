/*
 * Turns icon names read from JSON into either a Compose vector icon or a drawable resource. A
 * fixed list of mappings is indexed by name, and resolve looks names up in that index. Any unknown
 * name gets a help-icon mapping, so lookups never fail.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.annotation.DrawableRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timer
import androidx.compose.ui.graphics.vector.ImageVector
import uk.co.obralin.matchdaycompanion.R

object MatchdayActionIconMapper {
    /**
     * Each listed entry sets exactly one of imageVector or drawableRes, so callers must check
     * which one is non-null.
     */
    data class IconMapping(
        val jsonIconName: String,
        val imageVector: ImageVector? = null,
        @DrawableRes val drawableRes: Int? = null,
    )

    val mappings: List<IconMapping> =
        listOf(
            IconMapping("play.fill", imageVector = Icons.Filled.PlayArrow),
            IconMapping("pause.fill", imageVector = Icons.Filled.Pause),
            IconMapping("flag.checkered", drawableRes = R.drawable.ic_chequered_flag),
            IconMapping("timer", imageVector = Icons.Filled.Timer),
            IconMapping("flag.checkered.2.crossed", drawableRes = R.drawable.ic_matchday_checkered_flag_crossed),
            IconMapping("circle.fill", imageVector = Icons.Filled.Circle),
            IconMapping("soccerball", imageVector = Icons.Filled.SportsSoccer),
            IconMapping("arrow.triangle.2.circlepath", imageVector = Icons.Filled.SwapHoriz),
            IconMapping("rectangle.fill", drawableRes = R.drawable.ic_matchday_card_rectangle),
        )

    @DrawableRes
    val footballFallbackDrawableRes: Int = R.drawable.ic_football

    @DrawableRes
    val chequeredFlagDrawableRes: Int = R.drawable.ic_chequered_flag

    /**
     * This must stay below mappings, because object properties initialise in order. If a name
     * appears twice, associateBy keeps the later entry.
     */
    private val mappingByName = mappings.associateBy { it.jsonIconName }

    /**
     * For example, "soccerball" gives the SportsSoccer vector, while "xyz" gives a new mapping
     * named "xyz" with HelpOutline and a null drawableRes.
     */
    fun resolve(iconName: String): IconMapping =
        mappingByName[iconName]
            ?: IconMapping(
                jsonIconName = iconName,
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            )
}
