/*
 * Holds fixed opaque colours for the Matchday screen, each built from red, green and blue
 * fractions in the 0 to 1 range.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.ui.graphics.Color

object MatchdayColors {
    val screenBackground = Color(0.88f, 0.93f, 0.99f)
    val sectionLabel = Color(0.45f, 0.50f, 0.56f)
    val tileBackground = Color.White
    val segmentBackground = Color(0.82f, 0.87f, 0.93f)
    val disabledContent = Color(0.55f, 0.58f, 0.62f)

    val iconGreen = Color(0.16f, 0.62f, 0.30f)
    val iconYellow = Color(0.96f, 0.76f, 0.05f)
    val iconRed = Color(0.84f, 0.20f, 0.20f)
    val iconPurple = Color(0.48f, 0.11f, 0.64f)

    val lineupManagerBand = Color(0.86f, 0.88f, 0.90f)
    val lineupTeamBand = Color(0.90f, 0.94f, 0.99f)
    val lineupSubsBand = Color(0.90f, 0.96f, 0.91f)
    val lineupEntryField = Color(0.95f, 0.95f, 0.97f)

    /**
     * Has the same components as iconRed but is its own value; the bottom bar tints its Restart
     * Match label with it.
     */
    val destructiveAction = Color(0.84f, 0.20f, 0.20f)
}
