/*
 * Draws a full-width footer for the Matchday screen with two text buttons, Settings at the start
 * and Restart Match at the end. Each button forwards its click to a callback the caller supplies,
 * and the bar keeps no state of its own.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

@Composable
fun MatchdayBottomBar(
    onSettingsClick: () -> Unit,
    onResetMatchClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, and navigationBarsPadding comes before the
    // token padding, so the system navigation bar inset sits outside the bar's own spacing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                horizontal = MatchdayLayout.bottomBarHorizontalPadding,
                vertical = MatchdayLayout.bottomBarVerticalPadding,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Test tags give UI tests a stable handle on each button that does not depend on its label
        // text.
        TextButton(
            onClick = onSettingsClick,
            modifier = Modifier.testTag("matchday_bottom_settings"),
        ) {
            Text("Settings", fontWeight = FontWeight.Medium)
        }

        TextButton(
            onClick = onResetMatchClick,
            modifier = Modifier.testTag("matchday_bottom_reset"),
        ) {
            Text("Restart Match", color = MatchdayColors.destructiveAction, fontWeight = FontWeight.Medium)
        }
    }
}
