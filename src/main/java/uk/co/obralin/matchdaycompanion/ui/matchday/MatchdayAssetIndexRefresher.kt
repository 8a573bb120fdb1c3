/*
 * Lets callers outside the UI reuse matchday helpers by building the state those helpers expect.
 * refresh wraps the config and index in a Ready state, and warmUp wraps the kit in a new mutable
 * state.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesConfig

/**
 * Reconciles the asset index with the kit's event videos, and logs the tiles' availability.
 */
object MatchdayAssetIndexRefresher {
    /**
     * The Ready state's list is empty, so only the config, the index (which may be null) and the
     * kit reach the reconciliation, whose result is returned unchanged.
     */
    fun refresh(
        context: Context,
        config: MatchdayUpdatesConfig,
        assetIndex: ImportedAssetIndex?,
        kit: MatchdayKit,
    ): ImportedAssetIndex? =
        reconcileRefreshedIndex(context, MatchdayUpdatesUiState.Ready(config, emptyList(), assetIndex), kit)

    fun warmUp(
        context: Context,
        ready: MatchdayUpdatesUiState.Ready,
        match: Match,
        selectedKit: MatchdayKit,
    ) {
        logMatchdayTiles(context, ready, match, mutableStateOf(selectedKit))
    }
}
