/*
 * Maps an action's tint name to a palette colour, ignoring case, and lets the disabled state
 * override any tint.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object MatchdayActionTintMapper {

    @Composable
    fun resolveEnabledColor(
        iconTint: String?,
        enabled: Boolean,
        defaultColor: Color,
    ): Color = if (!enabled) {
        MatchdayColors.disabledContent
    } else {
        resolve(iconTint) ?: defaultColor
    }

    /**
     * For example, "Green" lowercases to "green" and yields iconGreen. A null or unlisted name
     * returns null, for callers to replace.
     */
    fun resolve(iconTint: String?): Color? = when (iconTint?.lowercase()) {
        "green" -> MatchdayColors.iconGreen
        "red" -> MatchdayColors.iconRed
        "yellow" -> MatchdayColors.iconYellow
        "purple" -> MatchdayColors.iconPurple
        else -> null
    }
}
