/*
 * Renders one square action tile for the matchday screen from a MatchdayActionTileState. The
 * state's action supplies the icon key, tint name, title and id, while its enabled flag and
 * disabled reason decide colours, opacity, tap handling and a one-line reason caption. Icon and
 * tint lookups go through MatchdayActionIconMapper and MatchdayActionTintMapper, and the caller's
 * used flag overlays a green check badge. The action id goes into test tags, so each tile and its
 * badge can be found on its own in UI tests.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.MatchdayActionTileState

/**
 * Reusable in-match action tile.
 *
 * Enabled tiles use standard button-like clickable feedback; disabled tiles ignore taps.
 */
@Composable
fun MatchdayActionTile(
    tileState: MatchdayActionTileState,
    onClick: () -> Unit,
    used: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val enabled = tileState.enabled
    val iconMapping = MatchdayActionIconMapper.resolve(tileState.action.icon)
    // A disabled tile gets the disabled content colour here, whatever tint the action names. An
    // enabled tile falls back to onSurface when the tint name is missing or not recognised.
    val tileIconTint = MatchdayActionTintMapper.resolveEnabledColor(
        iconTint = tileState.action.iconTint,
        enabled = enabled,
        defaultColor = MaterialTheme.colorScheme.onSurface,
    )
    val tileTextColor = if (enabled) {
        MaterialTheme.colorScheme.onSurface
    } else {
        MatchdayColors.disabledContent
    }
    // This is applied to the whole box, so a disabled tile draws at 45% opacity, including its
    // background, icon, texts and badge, on top of the disabled colours.
    val contentAlpha = if (enabled) 1f else 0.45f
    val compactDisabledReason = MatchdayDisabledReasonFormatter.compactDisplayReason(tileState.disabledReason)

    // Modifier order matters here. Alpha and clip come before background, so the fill is rounded
    // and faded. Padding comes after clickable, so the ripple and tap area cover the full tile
    // while the content is inset.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .alpha(contentAlpha)
            .clip(RoundedCornerShape(MatchdayLayout.tileCornerRadius))
            .background(MatchdayColors.tileBackground)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(MatchdayLayout.tileInternalPadding)
            .testTag("matchday_action_tile_${tileState.action.id}"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A vector icon wins when the mapping has both kinds. If it has neither, no icon is
            // drawn and the title sits alone in the centred column.
            if (iconMapping.imageVector != null) {
                Icon(
                    imageVector = iconMapping.imageVector,
                    contentDescription = tileState.action.title,
                    modifier = Modifier.size(MatchdayLayout.tileIconSize),
                    tint = tileIconTint,
                )
            } else if (iconMapping.drawableRes != null) {
                Icon(
                    painter = painterResource(iconMapping.drawableRes),
                    contentDescription = tileState.action.title,
                    modifier = Modifier.size(MatchdayLayout.tileIconSize),
                    tint = tileIconTint,
                )
            }
            // With soft wrap off, the title does not wrap to the tile width. Only explicit line
            // breaks start new lines, up to three, and longer lines end in an ellipsis.
            Text(
                text = tileState.action.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MatchdayLayout.tileIconToTitleGap),
                color = tileTextColor,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = MatchdayLayout.tileTitleFontSize,
                    lineHeight = MatchdayLayout.tileTitleLineHeight,
                ),
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // The reason caption shows only on disabled tiles, and only when the formatter returns
            // a non-null compact reason.
            if (!enabled && compactDisabledReason != null) {
                Text(
                    text = compactDisabledReason,
                    modifier = Modifier.fillMaxWidth(),
                    color = MatchdayColors.disabledContent,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = MatchdayLayout.tileDisabledReasonFontSize,
                        lineHeight = MatchdayLayout.tileDisabledReasonFontSize,
                    ),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }

        // The badge is drawn after the column so it sits above the content, anchored to the
        // top-right of the padded area.
        if (used) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Used",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(14.dp)
                    .semantics { contentDescription = "Used" }
                    .testTag("matchday_action_used_${tileState.action.id}"),
                tint = MatchdayColors.iconGreen,
            )
        }
    }
}
