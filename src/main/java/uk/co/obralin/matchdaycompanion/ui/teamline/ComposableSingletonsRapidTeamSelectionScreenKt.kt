/*
 * Holds the fixed text labels for the rapid team selection screen as composable lambdas kept in
 * vals, so each is created once and reused across recompositions. The RowScope ones suit button
 * content slots, and the plain ones suit title or field-label slots.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRapidTeamSelectionScreenKt {
  /**
   * This is the first of three vals that all show "Cancel", each kept separate so its text can
   * change on its own.
   */
  internal val cancelLoadingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val addLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Add")
  }

  internal val cancelManualEntryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val manualEntryTitleLabel: @Composable () -> Unit = {
    Text(text = "Manual Entry")
  }

  internal val playerNameLabel: @Composable () -> Unit = {
    Text(text = "Player name")
  }

  internal val cancelSelectionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val undoLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Undo")
  }

  /**
   * The trailing ellipsis sets this button text apart from manualEntryTitleLabel, which has the
   * same words without it.
   */
  internal val manualEntryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Manual Entry…")
  }
}
