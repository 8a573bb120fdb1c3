/*
 * Carries out a confirmed reset of imported data. It asks the reset manager to reset, and on full
 * or partial success it clears the teamline store and the import holder, then returns the shared
 * UI states to a fresh, uninstalled setup screen.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.ImportedDataResetManager
import uk.co.obralin.matchdaycompanion.data.InitialImportState
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.ResetOutcome
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportStateHolder

internal suspend fun confirmReset(
    resetManager: ImportedDataResetManager,
    teamlineRepository: MatchdayTeamlineRepository,
    teamlineImportHolder: TeamlineImportStateHolder,
    hasInstalledPackage: MutableState<Boolean>,
    activeMatch: MutableState<Match?>,
    importState: MutableState<InitialImportState>,
    currentScreen: MutableState<AppScreen>
) {
    // A partial failure is handled like success, so the UI still leaves the installed state. Any
    // outcome not listed here changes nothing.
    when (resetManager.reset()) {
        ResetOutcome.Success,
        is ResetOutcome.PartialFailure -> {
            hasInstalledPackage.value = false
            activeMatch.value = null

            // Clear teamline data alongside the manager reset.
            teamlineRepository.clearPersistedFile()
            teamlineImportHolder.reset()

            // Import state and screen are set last, after the teamline data has been cleared.
            importState.value = InitialImportState.Idle
            currentScreen.value = AppScreen.InitialSetup
        }
    }
}
