package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the matchday workflow preview content.
object ComposableSingletonsMatchdayWorkflowPreviewContentKt {
    internal val `lambda$-1762131014`: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    /**
     * This shows the same Cancel text as lambda$781029642, but the two are separate values, so
     * editing one leaves the other unchanged.
     */
    internal val `lambda$1089035381`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$781029642`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
