/*
 * Dimensions are in dp and text sizes in sp, and the Matchday composables read them as plain
 * values, as the bottom bar does for its padding. GRID_COLUMN_COUNT is a compile-time Int rather
 * than a Dp.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Central layout and typography tokens for the Matchday screen.
 */
object MatchdayLayout {
    const val GRID_COLUMN_COUNT = 4

    val screenHorizontalPadding = 10.dp
    val screenVerticalPadding = 4.dp
    val contentSectionSpacing = 6.dp
    val sectionHeadingToGrid = 3.dp
    val matchSummarySpacing = 2.dp
    val kitSectionLabelSpacing = 2.dp
    val kitSectionBottomSpacing = 4.dp

    val tileGap = 4.dp
    val tileCornerRadius = 8.dp
    val tileInternalPadding = 3.dp
    val tileIconSize = 18.dp
    val tileIconToTitleGap = 2.dp
    val tileTitleFontSize = 10.sp
    /**
     * The line height is only 1sp above the 10sp title font size, so title lines sit tightly
     * packed.
     */
    val tileTitleLineHeight = 11.sp
    val tileDisabledReasonFontSize = 8.sp

    val segmentedControlOuterPadding = 3.dp
    val segmentedControlOptionVerticalPadding = 7.dp
    val segmentedControlCornerRadius = 8.dp

    val bottomBarHorizontalPadding = 2.dp
    val bottomBarVerticalPadding = 4.dp
}
