package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the matchday workflow preview content.
object ComposableSingletonsMatchdayWorkflowPreviewContentKt {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    /**
     * This shows the same Cancel text as cancelPreviewErrorLabel, but the two are separate values,
     * so editing one leaves the other unchanged.
     */
    internal val cancelPreviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val cancelPreviewErrorLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
