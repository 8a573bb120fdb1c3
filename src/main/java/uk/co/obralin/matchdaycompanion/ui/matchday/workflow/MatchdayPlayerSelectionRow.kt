/*
 * Draws one tappable player row: a fixed-width shirt-number column, a thin divider, then the name,
 * which takes the remaining width. The `enabled` flag is checked before `selectedState`, so a
 * disabled row always looks faded whatever its selection. The selection picks an accent colour
 * that is used twice: as a 14% tint for the fill and at full strength for the border. Each child's
 * test tag is built from the `testTag` parameter plus a suffix.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

private val RowShape = RoundedCornerShape(8.dp)
private val RowHeight = 52.dp
private val ShirtColumnWidth = 30.dp
/**
 * Each substitution accent is used twice: at 14% alpha as the row fill and at full strength as the
 * border.
 */
private val SubstitutionOffRed = Color(0xFFD63333)
private val SubstitutionOnGreen = Color(0xFF299E4D)

@Composable
fun MatchdayPlayerSelectionRow(
    shirtNumber: String?,
    displayName: String,
    enabled: Boolean,
    selectedState: MatchdayPlayerRowSelection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "matchday_player_row",
) {
    // A disabled row gets the faded tile background even if it is PLAYER_OFF, PLAYER_ON or
    // ORDINARY. Any other selection state gets the plain tile background.
    val background = when {
        !enabled -> MatchdayColors.tileBackground.copy(alpha = 0.55f)
        selectedState == MatchdayPlayerRowSelection.PLAYER_OFF -> SubstitutionOffRed.copy(alpha = 0.14f)
        selectedState == MatchdayPlayerRowSelection.PLAYER_ON -> SubstitutionOnGreen.copy(alpha = 0.14f)
        selectedState == MatchdayPlayerRowSelection.ORDINARY -> MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
        else -> MatchdayColors.tileBackground
    }
    // These branches follow the same order as the background. Disabled rows and any other
    // selection state get Transparent, which the next line treats as "no border".
    val borderColor = when {
        !enabled -> Color.Transparent
        selectedState == MatchdayPlayerRowSelection.PLAYER_OFF -> SubstitutionOffRed
        selectedState == MatchdayPlayerRowSelection.PLAYER_ON -> SubstitutionOnGreen
        selectedState == MatchdayPlayerRowSelection.ORDINARY -> MaterialTheme.colorScheme.primary
        else -> Color.Transparent
    }
    // For example, an enabled PLAYER_ON row gets a 2.dp green border. A disabled row gets 0.dp, so
    // the border modifier below is replaced by an empty Modifier.
    val borderWidth = if (borderColor != Color.Transparent) 2.dp else 0.dp

    // Clip comes before background and clickable, so the fill and the press ripple both keep the
    // rounded corners. With `enabled` false, clickable ignores taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight)
            .clip(RowShape)
            .background(background)
            .then(if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, RowShape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null shirt number shows as an empty cell of the same fixed width, which keeps names
        // lined up across rows.
        Text(
            text = shirtNumber.orEmpty(),
            modifier = Modifier
                .width(ShirtColumnWidth)
                .padding(horizontal = 2.dp)
                .testTag("${testTag}_shirt"),
            color = MatchdayColors.sectionLabel,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // Padding is applied before background, so the 1.dp line stops 6.dp short of the top and
        // bottom. It is drawn fainter when the row is disabled.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .padding(vertical = 6.dp)
                .background(
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 0.10f else 0.06f),
                )
                .testTag("${testTag}_divider"),
        )
        // weight(1f) gives the name all the width left after the shirt column and divider. Long
        // names wrap to two lines and then end in an ellipsis.
        Text(
            text = displayName,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 6.dp)
                .testTag("${testTag}_name"),
            color = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MatchdayColors.disabledContent
            },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 11.sp,
                lineHeight = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
