/*
 * Passes the ready state's actions and asset index, the selected kit and the match identifier to
 * the diagnostics tile logger.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAvailabilityDiagnostics
import uk.co.obralin.matchdaycompanion.data.MatchdayKit

fun logMatchdayTiles(
    context: Context,
    ready: MatchdayUpdatesUiState.Ready,
    match: Match,
    selectedKitHolder: MutableState<MatchdayKit>,
) {
    // The kit is read from the holder at call time, so the current selection is what gets logged.
    MatchdayAvailabilityDiagnostics.logTiles(
        context,
        ready.config.actions,
        selectedKitHolder.value,
        ready.assetIndex,
        match.matchId,
    )
}
