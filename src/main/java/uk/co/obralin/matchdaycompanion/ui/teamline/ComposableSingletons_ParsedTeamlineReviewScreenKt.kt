package uk.co.obralin.matchdaycompanion.ui.teamline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These are state-free button labels, so each shared instance is reused on every recomposition.
 */
internal object ComposableSingletonsParsedTeamlineReviewScreenKt {
  internal val `lambda$643219072`: @Composable RowScope.() -> Unit = {
    Text(text = "Apply Teamlines")
  }

  internal val `lambda$_1169510654`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }
}
