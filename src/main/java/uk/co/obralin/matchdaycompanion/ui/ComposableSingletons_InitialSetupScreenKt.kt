package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInitialSetupScreenKt {
  internal val `lambda$172295586`: @Composable RowScope.() -> Unit = {
    Text("Import Package")
  }

  /**
   * Callback is a no-op, so pressing Import Package here does nothing.
   */
  internal val `lambda$815929992`: @Composable () -> Unit = {
    InitialSetupScreen({})
  }
}
