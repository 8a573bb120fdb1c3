package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so one shared instance per label is built once and reused on
 * every recomposition.
 */
internal object ComposableSingletonsLineupNumberAssignmentScreenKt {
  internal val `lambda$90439661`: @Composable RowScope.() -> Unit = {
    Text(text = "Assign")
  }

  internal val `lambda$_879450837`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * This has no RowScope receiver, so it fits slots such as a dialog title or text field label
   * rather than button content.
   */
  internal val `lambda$_1860459066`: @Composable () -> Unit = {
    Text(text = "Other Number")
  }

  internal val `lambda$_184639221`: @Composable () -> Unit = {
    Text(text = "Shirt number")
  }

  internal val `lambda$_4518642`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$_929711931`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$_493318598`: @Composable RowScope.() -> Unit = {
    Text(text = "Other…")
  }

  internal val `lambda$1436184305`: @Composable RowScope.() -> Unit = {
    Text(text = "Skip")
  }

  internal val `lambda$1635814397`: @Composable RowScope.() -> Unit = {
    Text(text = "Skip remaining & save")
  }
}
