/*
 * Stores the Undo Last Substitution and Continue labels as fixed composable lambdas, each drawing
 * one Text inside a RowScope content slot.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the substitution selection editor.
object ComposableSingletonsSubstitutionSelectionEditorKt {
    internal val undoLastSubstitutionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Undo Last Substitution")
    }

    /**
     * This is a separate value from the host's continueLabel, so editing one leaves the other
     * unchanged.
     */
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continue")
    }
}
