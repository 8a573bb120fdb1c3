/*
 * Keeps the home screen's button labels and its preview bodies as composable lambdas, each created
 * once when this object initialises and then shared by every caller. The preview lambdas call
 * HomeScreen and MatchInfoCard with hand-built Match values and empty callbacks. Together they
 * give views of the empty state, a loaded match and very long text.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.Match

internal object ComposableSingletonsHomeScreenKt {
  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Open Settings")
  }

  internal val importPackageLabel: @Composable RowScope.() -> Unit = {
    Text("Import Package")
  }

  /**
   * Passes null where a match would go, along with two zeros and empty callbacks, to show the
   * screen with nothing loaded.
   */
  internal val emptyHomePreview: @Composable () -> Unit = {
    HomeScreen(
      null,
      0,
      0,
      {},
      {},
    )
  }

  internal val homeWithMatchPreview: @Composable () -> Unit = {
    HomeScreen(
      Match(
        1,
        "20260711-pumpherston-friendly",
        "Friendly",
        "Pumpherston",
        "Millbrook United",
        "2026-07-11",
        "14:30",
        "Recreation Park",
        "{}",
      ),
      0,
      0,
      {},
      {},
    )
  }

  /**
   * Uses long league, team and venue strings to exercise the card's layout with lengthy text
   * inside 24dp of padding.
   */
  internal val longNamesMatchInfoCardPreview: @Composable () -> Unit = {
    MatchInfoCard(
      Match(
        1,
        "long-names-test",
        "West of Scotland Football League Premier Division",
        "Pumpherston Athletic Community Football Club",
        "Millbrook United Sporting Association",
        "2026-07-11",
        "14:30",
        "Recreation Park, Pumpherston, West Lothian",
        "{}",
      ),
      Modifier.padding(24.dp),
    )
  }
}
