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
   * prompt in clearTeamPromptLabel.
   */
  internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Clear", color = MatchdayColors.destructiveAction)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val clearTeamPromptLabel: @Composable () -> Unit = {
    Text(text = "Clear all players and manager for this team?")
  }

  internal val importTeamsNoMatchLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Import Teams")
  }

  /**
   * This is the same label as importTeamsNoMatchLabel but a separate val, so changing one leaves the
   * other call site untouched.
   */
  internal val importTeamsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Import Teams")
  }

  internal val rapidTeamSelectorLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Rapid Team Selector")
  }

  internal val manualTeamSelectorLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Manual Team Selector")
  }

  internal val assignNumbersLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Assign Numbers")
  }

  internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Try Again")
  }

  internal val dismissLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Dismiss")
  }
}
