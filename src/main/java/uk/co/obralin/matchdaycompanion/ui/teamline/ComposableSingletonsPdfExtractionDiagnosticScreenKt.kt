/*
 * Holds the fixed button labels for the PDF extraction diagnostic screen, each a RowScope
 * composable kept in a val so one lambda instance is reused.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPdfExtractionDiagnosticScreenKt {
  internal val selectTeamlinePdfLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Select Teamline PDF")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
}
