package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.obralin.matchdaycompanion.data.ImportProgress
import uk.co.obralin.matchdaycompanion.data.ImportProgressStep
import uk.co.obralin.matchdaycompanion.data.ImportSuccessResult

internal object ComposableSingletonsInitialImportScreensKt {
  internal val `lambda$1762486530`: @Composable RowScope.() -> Unit = {
    Text("Import")
  }

  /**
   * This "Cancel" and the one below are separate instances, so editing one label leaves the other
   * unchanged.
   */
  internal val `lambda$1267124100`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$19853029`: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  internal val `lambda$243284776`: @Composable RowScope.() -> Unit = {
    Text("Copy Diagnostic")
  }

  internal val `lambda$-890446113`: @Composable RowScope.() -> Unit = {
    Text("Try Again")
  }

  internal val `lambda$-60981859`: @Composable RowScope.() -> Unit = {
    Text("Return to Home")
  }

  internal val `lambda$147478228`: @Composable RowScope.() -> Unit = {
    Text("Reset Imported Data")
  }

  internal val `lambda$-1707477546`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Mid-import sample at the video installation step, with counts 12 and 48 and a status message.
   */
  internal val `lambda$644863544`: @Composable () -> Unit = {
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
   * Success sample with zero errors and match data created, so the match label line has content to
   * show.
   */
  internal val `lambda$1419135462`: @Composable () -> Unit = {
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
