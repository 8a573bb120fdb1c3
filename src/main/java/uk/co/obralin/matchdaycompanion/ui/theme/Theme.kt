package uk.co.obralin.matchdaycompanion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material theme: always light, matching the light window theme and night mode. */
@Composable
fun CRFCMatchdayCompanionTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
