/*
 * Holds the fixed text labels for the lineup number assignment screen as composable lambdas kept
 * in vals, so each lambda is built once and the same instance is reused on every recomposition.
 * The labels with a RowScope receiver fit button content slots, and the plain ones fit slots
 * without a row receiver.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLineupNumberAssignmentScreenKt {
  internal val assignLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Assign")
  }

  internal val cancelOtherNumberLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val otherNumberLabel: @Composable () -> Unit = {
    Text(text = "Other Number")
  }

  internal val shirtNumberLabel: @Composable () -> Unit = {
    Text(text = "Shirt number")
  }

  /**
   * This shows the same text as cancelOtherNumberLabel but is a separate val, so either can change
   * without touching the other.
   */
  internal val cancelAssignmentLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  /**
   * The ellipsis here is a single character, not three dots.
   */
  internal val otherLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Other…")
  }

  internal val skipLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Skip")
  }

  internal val skipRemainingAndSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Skip remaining & save")
  }
}
