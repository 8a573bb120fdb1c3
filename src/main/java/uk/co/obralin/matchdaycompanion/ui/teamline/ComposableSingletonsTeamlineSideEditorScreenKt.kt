/*
 * Holds the fixed text labels for the teamline side editor screen as composable lambdas kept in
 * vals, built once and reused across recompositions. The RowScope ones fit button slots, and the
 * others fit slots with no row receiver.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsTeamlineSideEditorScreenKt {
  internal val discardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Discard")
  }

  internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Keep Editing")
  }

  internal val discardUnsavedChangesLabel: @Composable () -> Unit = {
    Text(text = "Discard unsaved changes?")
  }

  internal val editsWillBeLostLabel: @Composable () -> Unit = {
    Text(text = "Your edits will be lost.")
  }

  /**
   * This is the only label here given a SemiBold font weight.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done", fontWeight = FontWeight.SemiBold)
  }

  internal val managerLabel: @Composable () -> Unit = {
    Text(text = "Manager")
  }
}
