/*
 * Holds the fixed button labels for the parsed teamline review screen, each a RowScope composable
 * kept in a val so one lambda instance is reused.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsParsedTeamlineReviewScreenKt {
  internal val applyTeamlinesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Apply Teamlines")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }
}
