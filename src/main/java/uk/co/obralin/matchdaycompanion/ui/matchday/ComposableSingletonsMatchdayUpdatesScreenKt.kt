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
     * The key passed in matches the number in the property name and must stay distinct from every
     * other key here. The false argument leaves tracking off, which fits because the body captures
     * nothing and only shows fixed text.
     */
    internal val `lambda$803037696`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            803037696,
            false,
            @Composable { it: RowScope ->
                Text(text = "Undo")
            }) as @Composable() (RowScope.() -> Unit)

    /**
     * This "Cancel" label is a separate instance from the one below, each with its own key.
     */
    internal val `lambda$729453118`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            729453118,
            false,
            @Composable { it: RowScope ->
                Text(text = "Cancel")
            }) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$_453783048`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -453783048,
            false,
            @Composable { it: RowScope ->
                Text(text = "Reset")
            }) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$1845881526`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            1845881526,
            false,
            @Composable { it: RowScope ->
                Text(text = "Cancel")
            }) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$_1163615891`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1163615891,
            false,
            @Composable { it: RowScope ->
                Text(text = "Match Lineups")
            }) as @Composable() (RowScope.() -> Unit)

    /**
     * These take no RowScope receiver, so they fit plain composable slots rather than button
     * content.
     */
    internal val `lambda$1102736401`: @Composable() (() -> Unit) =
        composableLambdaInstance(
            1102736401,
            false,
            @Composable {
                Text(text = "Reset Match")
            }) as @Composable() (() -> Unit)

    internal val `lambda$_2042398608`: @Composable() (() -> Unit) =
        composableLambdaInstance(
            -2042398608,
            false,
            @Composable {
                Text(text = "Clear the live Matchday roster and scores? Submitted teamlines are kept.")
            }) as @Composable() (() -> Unit)

    internal val `lambda$1434824281`: @Composable() (() -> Unit) =
        composableLambdaInstance(
            1434824281,
            false,
            @Composable {
                Text(text = "Undo Last Substitution")
            }) as @Composable() (() -> Unit)

    /**
     * Same text as the entry above, but with a RowScope receiver, so neither can stand in for the
     * other.
     */
    internal val `lambda$_1326620752`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1326620752,
            false,
            @Composable { it: RowScope ->
                Text(text = "Undo Last Substitution")
            }) as @Composable() (RowScope.() -> Unit)
}
