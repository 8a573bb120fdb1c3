/*
 * Shows the fixed teamline-saved confirmation snackbar, suspending until it is dismissed.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTeamlineSavedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Teamline saved.")
}
