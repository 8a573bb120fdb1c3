/*
 * Holds one preview lambda that renders MatchEventButtons with only a 16dp padding modifier,
 * leaving any other parameters at their defaults.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMatchEventButtonsKt {
  internal val matchEventButtonsPreview: @Composable () -> Unit = {
    MatchEventButtons(
      modifier = Modifier.padding(16.dp),
    )
  }
}
