/*
 * Provides the setup screen's "Import Package" button label and a preview that renders
 * InitialSetupScreen with an empty callback.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInitialSetupScreenKt {
  internal val importPackageLabel: @Composable RowScope.() -> Unit = {
    Text("Import Package")
  }

  internal val initialSetupPreview: @Composable () -> Unit = {
    InitialSetupScreen({})
  }
}
