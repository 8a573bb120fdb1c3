/*
 * Defines the settings screen's static content as composable lambdas created once with this
 * object. They cover a column listing where imported videos, images and configuration are kept,
 * the button labels, and a preview. The storage block takes a ColumnScope receiver so it fits a
 * column-shaped slot, while the labels take RowScope to serve as button content. The preview
 * renders SettingsScreen with two empty callbacks.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSettingsScreenKt {
  /**
   * Each entry pairs a muted labelLarge heading with a bodyLarge value. There is 8dp between a
   * heading and its value and 16dp before the next heading.
   */
  internal val storageLocationsContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Videos",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = "Movies/Match Day",
        style = MaterialTheme.typography.bodyLarge,
      )
      Spacer(Modifier.height(16.dp))
      Text(
        text = "Images",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = "Pictures/Match Day",
        style = MaterialTheme.typography.bodyLarge,
      )
      Spacer(Modifier.height(16.dp))
      Text(
        text = "Configuration",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = "Stored securely by Touchline Hub",
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  }

  internal val importPackageLabel: @Composable RowScope.() -> Unit = {
    Text("Import Package")
  }

  /**
   * Draws this label in the theme's error colour so it reads differently from the other plain
   * labels.
   */
  internal val resetImportedDataLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Reset Imported Data",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val pdfExtractionDiagnosticLabel: @Composable RowScope.() -> Unit = {
    Text("PDF Extraction Diagnostic")
  }

  internal val disableDebugOptionsLabel: @Composable RowScope.() -> Unit = {
    Text("Disable Debug Options")
  }

  internal val settingsScreenPreview: @Composable () -> Unit = {
    SettingsScreen(
      {},
      {},
    )
  }
}
