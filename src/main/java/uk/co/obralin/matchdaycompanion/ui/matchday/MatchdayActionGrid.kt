/*
 * Shows matchday action tiles as a four-column grid under a heading. MatchdayActionSection places
 * a MatchdaySectionHeading above a MatchdayActionGrid and passes the tiles, click handler and used
 * ids straight through. The grid splits the tiles into rows of four, marks a tile as used when its
 * action id is in usedActionIds, and calls onActionClick with the tapped tile.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import uk.co.obralin.matchdaycompanion.data.MatchdayActionTileState

@Composable
fun MatchdaySectionHeading(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelSmall,
        color = MatchdayColors.sectionLabel,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
fun MatchdayActionGrid(
    tiles: List<MatchdayActionTileState>,
    onActionClick: (MatchdayActionTileState) -> Unit,
    usedActionIds: Set<String> = emptySet(),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_action_grid"),
        verticalArrangement = Arrangement.spacedBy(MatchdayLayout.tileGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Six tiles give rows of four and two. An empty list gives no rows, so only the tagged,
        // empty column remains.
        val rows = tiles.chunked(4)
        rows.forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MatchdayLayout.tileGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile's click lambda is remembered with the tile and onActionClick as keys,
                // so a new lambda is built only when one of them changes. Every tile and spacer
                // has weight 1, so each of the four cells gets the same width.
                rowTiles.forEach { tile ->
                    MatchdayActionTile(
                        tileState = tile,
                        onClick = remember(tile, onActionClick) { { onActionClick(tile) } },
                        used = tile.action.id in usedActionIds,
                        modifier = Modifier
                            .weight(1f),
                    )
                }
                // Pad a short last row so tiles keep the four-column width
                repeat(4 - rowTiles.size) {
                    // A last row of two tiles gets two spacers here, so its tiles match the width
                    // of tiles in full rows.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
fun MatchdayActionSection(
    title: String,
    tiles: List<MatchdayActionTileState>,
    onActionClick: (MatchdayActionTileState) -> Unit,
    usedActionIds: Set<String> = emptySet(),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MatchdayLayout.sectionHeadingToGrid),
        horizontalAlignment = Alignment.Start,
    ) {
        MatchdaySectionHeading(title = title)
        // The gap between heading and grid comes from the spacedBy arrangement of the outer
        // column.
        MatchdayActionGrid(
            tiles = tiles,
            onActionClick = onActionClick,
            usedActionIds = usedActionIds,
        )
    }
}
