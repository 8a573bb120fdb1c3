/*
 * Holds fixed-text composable lambdas, each built once through composableLambdaInstance with its
 * own integer key and tracking off, so the screen can hand the same instance to a button or dialog
 * slot on every recomposition. The ones typed with a RowScope receiver fit slots such as button
 * content, while the plain ones fit slots with no receiver, such as a dialog title or body. Each
 * result is cast to its declared function type. The file-level opt-in is needed because
 * composableLambdaInstance is marked with ComposeCompilerApi.
 */
@file:OptIn(ComposeCompilerApi::class)

package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared button and dialog text content used by the matchday updates screen.
object ComposableSingletonsMatchdayUpdatesScreenKt {

    /**
     * The key passed in must stay distinct from every other key here. The false argument leaves
     * tracking off, which fits because the body captures nothing and only shows fixed text.
     */
    internal val undoLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            803037696,
            false,
            @Composable { it: RowScope ->
                Text(text = "Undo")
            }) as @Composable() (RowScope.() -> Unit)

    /**
     * Shows the same "Cancel" text as cancelResetLabel but keeps a separate key and instance, so
     * the two never share one lambda.
     */
    internal val cancelUndoLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            729453118,
            false,
            @Composable { it: RowScope ->
                Text(text = "Cancel")
            }) as @Composable() (RowScope.() -> Unit)

    /**
     * The RowScope receiver lets this fill a Row-based slot; the body never uses it.
     */
    internal val resetLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -453783048,
            false,
            @Composable { it: RowScope ->
                Text(text = "Reset")
            }) as @Composable() (RowScope.() -> Unit)

    internal val cancelResetLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            1845881526,
            false,
            @Composable { it: RowScope ->
                Text(text = "Cancel")
            }) as @Composable() (RowScope.() -> Unit)

    internal val matchLineupsLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1163615891,
            false,
            @Composable { it: RowScope ->
                Text(text = "Match Lineups")
            }) as @Composable() (RowScope.() -> Unit)

    /**
     * Has no receiver, so it fits slots typed as a plain composable, unlike the RowScope labels
     * above.
     */
    internal val resetMatchLabel: @Composable() (() -> Unit) =
        composableLambdaInstance(
            1102736401,
            false,
            @Composable {
                Text(text = "Reset Match")
            }) as @Composable() (() -> Unit)

    internal val clearLiveRosterLabel: @Composable() (() -> Unit) =
        composableLambdaInstance(
            -2042398608,
            false,
            @Composable {
                Text(text = "Clear the live Matchday roster and scores? Submitted teamlines are kept.")
            }) as @Composable() (() -> Unit)

    /**
     * Shows the same text as the RowScope label below, because a title slot and a button slot need
     * different function types and one lambda cannot fill both.
     */
    internal val undoLastSubstitutionTitleLabel: @Composable() (() -> Unit) =
        composableLambdaInstance(
            1434824281,
            false,
            @Composable {
                Text(text = "Undo Last Substitution")
            }) as @Composable() (() -> Unit)

    /**
     * Is the RowScope counterpart of the title above and needs its own distinct key.
     */
    internal val undoLastSubstitutionButtonLabel: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1326620752,
            false,
            @Composable { it: RowScope ->
                Text(text = "Undo Last Substitution")
            }) as @Composable() (RowScope.() -> Unit)
}
