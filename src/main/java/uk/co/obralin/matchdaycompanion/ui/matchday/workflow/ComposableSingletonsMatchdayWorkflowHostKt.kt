/*
 * Keeps the Continue and Cancel labels as single shared composable lambdas, so every read returns
 * the same instance for a RowScope content slot rather than a new one.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the matchday workflow host.
object ComposableSingletonsMatchdayWorkflowHostKt {
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continue")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
