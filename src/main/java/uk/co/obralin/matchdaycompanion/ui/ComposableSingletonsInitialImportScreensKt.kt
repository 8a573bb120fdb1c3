/*
 * Gathers the fixed labels for the import, reset and recovery buttons, plus two previews of the
 * package import flow, as composable lambdas created once with this object. The labels take a
 * RowScope receiver so they fit a Material3 button's content slot. The previews build
 * ImportProgress and ImportSuccessResult values by hand, so the progress screen and the success
 * screen can be seen without running an import.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.obralin.matchdaycompanion.data.ImportProgress
import uk.co.obralin.matchdaycompanion.data.ImportProgressStep
import uk.co.obralin.matchdaycompanion.data.ImportSuccessResult

internal object ComposableSingletonsInitialImportScreensKt {
  internal val importLabel: @Composable RowScope.() -> Unit = {
    Text("Import")
  }

  internal val cancelImportLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  internal val copyDiagnosticLabel: @Composable RowScope.() -> Unit = {
    Text("Copy Diagnostic")
  }

  internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text("Try Again")
  }

  internal val returnToHomeLabel: @Composable RowScope.() -> Unit = {
    Text("Return to Home")
  }

  internal val resetImportedDataLabel: @Composable RowScope.() -> Unit = {
    Text("Reset Imported Data")
  }

  internal val cancelResetLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Builds the progress value from the INSTALLING_VIDEOS step, the numbers 12 and 48, and a status
   * message.
   */
  internal val importProgressPreview: @Composable () -> Unit = {
    ImportPackageProgressScreen(
      ImportProgress(
        ImportProgressStep.INSTALLING_VIDEOS,
        12,
        48,
        "Match Status Videos updated from 10-bit to 8-bit for compatibility",
      ),
    )
  }

  /**
   * The named arguments report 36 videos and 2 images installed with the configuration processed,
   * and the trailing empty lambda fills the screen's callback.
   */
  internal val importSuccessPreview: @Composable () -> Unit = {
    ImportPackageSuccessScreen(
      ImportSuccessResult(
        videosInstalled = 36,
        imagesInstalled = 2,
        matchConfigurationProcessed = true,
        loadedMatchSummary = "Pumpherston v Millbrook United",
        packageInfo = "Match Status Videos updated from 10-bit to 8-bit for compatibility",
      ),
      {},
    )
  }
}
