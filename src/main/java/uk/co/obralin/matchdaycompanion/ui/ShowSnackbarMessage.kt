/*
 * Shows the given text in a snackbar, suspending until the snackbar is dismissed.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
