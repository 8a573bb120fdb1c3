package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * These label lambdas capture nothing, so each is created once and reused across recompositions.
 */
internal object ComposableSingletonsMatchLineupsScreenKt {
  /**
   * Tinted with MatchdayColors.destructiveAction to mark it as the confirming choice for the clear
   * prompt in lambda$_1390041459.
   */
  internal val `lambda$_247892459`: @Composable RowScope.() -> Unit = {
    Text(text = "Clear", color = MatchdayColors.destructiveAction)
  }

  internal val `lambda$_351188653`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$_1390041459`: @Composable () -> Unit = {
    Text(text = "Clear all players and manager for this team?")
  }

  internal val `lambda$1075113074`: @Composable RowScope.() -> Unit = {
    Text(text = "Import Teams")
  }

  /**
   * This is the same label as lambda$1075113074 but a separate val, so changing one leaves the
   * other call site untouched.
   */
  internal val `lambda$1570580525`: @Composable RowScope.() -> Unit = {
    Text(text = "Import Teams")
  }

  internal val `lambda$8869760`: @Composable RowScope.() -> Unit = {
    Text(text = "Rapid Team Selector")
  }

  internal val `lambda$635562107`: @Composable RowScope.() -> Unit = {
    Text(text = "Manual Team Selector")
  }

  internal val `lambda$1313285924`: @Composable RowScope.() -> Unit = {
    Text(text = "Assign Numbers")
  }

  internal val `lambda$514680283`: @Composable RowScope.() -> Unit = {
    Text(text = "Try Again")
  }

  internal val `lambda$_1115714302`: @Composable RowScope.() -> Unit = {
    Text(text = "Dismiss")
  }
}
