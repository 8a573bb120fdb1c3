package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * These are state-free labels shared across recompositions.
 */
internal object ComposableSingletonsTeamlineSideEditorScreenKt {
  internal val `lambda$280017088`: @Composable RowScope.() -> Unit = {
    Text(text = "Discard")
  }

  internal val `lambda$1056264642`: @Composable RowScope.() -> Unit = {
    Text(text = "Keep Editing")
  }

  internal val `lambda$1759804615`: @Composable () -> Unit = {
    Text(text = "Discard unsaved changes?")
  }

  internal val `lambda$444744`: @Composable () -> Unit = {
    Text(text = "Your edits will be lost.")
  }

  /**
   * It is the only label here given a weight (SemiBold), so Done stands out from the other
   * actions.
   */
  internal val `lambda$_372779905`: @Composable RowScope.() -> Unit = {
    Text(text = "Done", fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$9158543`: @Composable () -> Unit = {
    Text(text = "Manager")
  }
}
