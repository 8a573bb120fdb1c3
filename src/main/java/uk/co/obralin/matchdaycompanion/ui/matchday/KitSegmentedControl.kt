/*
 * Draws a full-width pill-shaped switcher with one equal-width option per MatchdayKit entry. It
 * keeps no selection state of its own: the caller passes selectedKit and gets taps through
 * onKitSelected, so the highlight moves only when the caller passes a new kit back.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.MatchdayKit

@Composable
fun KitSegmentedControl(
    selectedKit: MatchdayKit,
    onKitSelected: (MatchdayKit) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MatchdayLayout.segmentedControlCornerRadius))
            .background(MatchdayColors.segmentBackground)
            .padding(MatchdayLayout.segmentedControlOuterPadding),
    ) {
        // Options follow the enum's declaration order, so adding a MatchdayKit entry adds a
        // segment automatically.
        MatchdayKit.entries.forEach { kit ->
            val isSelected = kit == selectedKit
            // Each option is weighted equally and gets a corner radius 2.dp smaller than the outer
            // shape, so it nests inside the outer padding. Clicks are attached before the vertical
            // padding, so the padded area is tappable too. Tapping the already selected kit still
            // calls onKitSelected.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(
                        RoundedCornerShape(
                            MatchdayLayout.segmentedControlCornerRadius - 2.dp,
                        ),
                    )
                    .background(
                        if (isSelected) MatchdayColors.tileBackground else MatchdayColors.segmentBackground,
                    )
                    .clickable { onKitSelected(kit) }
                    .padding(vertical = MatchdayLayout.segmentedControlOptionVerticalPadding),
                contentAlignment = Alignment.Center,
            ) {
                // The selected kit uses onSurface in SemiBold, and the others use the muted
                // section-label colour.
                Text(
                    text = kit.displayName,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) MaterialTheme.colorScheme.onSurface else MatchdayColors.sectionLabel,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
