/*
 * Holds one shared composable lambda that draws the "Back" text inside a button's row content.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppRootKt {
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Back")
  }
}
