package uk.co.obralin.matchdaycompanion

import androidx.compose.runtime.Composable
import uk.co.obralin.matchdaycompanion.ui.AppRoot

/** The app's content, set by MainActivity. */
@Composable
fun App() {
    AppRoot()
}
