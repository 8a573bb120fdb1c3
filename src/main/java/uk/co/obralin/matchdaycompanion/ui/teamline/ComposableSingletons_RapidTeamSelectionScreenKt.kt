package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture nothing, so each label instance is shared. RowScope receivers fit button
 * content.
 */
internal object ComposableSingletonsRapidTeamSelectionScreenKt {
  internal val `lambda$_915182998`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$924206315`: @Composable RowScope.() -> Unit = {
    Text(text = "Add")
  }

  internal val `lambda$203286893`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * This one has no receiver, so it suits title or label slots, such as the manual player-name
   * entry.
   */
  internal val `lambda$_530280142`: @Composable () -> Unit = {
    Text(text = "Manual Entry")
  }

  internal val `lambda$_1727690355`: @Composable () -> Unit = {
    Text(text = "Player name")
  }

  internal val `lambda$_655028287`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$1397951018`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$1224481977`: @Composable RowScope.() -> Unit = {
    Text(text = "Undo")
  }

  internal val `lambda$1034647005`: @Composable RowScope.() -> Unit = {
    Text(text = "Manual Entry…")
  }
}
