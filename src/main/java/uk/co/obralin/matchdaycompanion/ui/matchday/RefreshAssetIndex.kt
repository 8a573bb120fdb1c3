/*
 * Reconciles the ready state's asset index again off the main thread. When the outcome is non-null
 * and differs from the current index, it saves that index and publishes a copy of the ready state
 * that carries it.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.MatchdayKit

suspend fun refreshAssetIndex(
    ready: MatchdayUpdatesUiState.Ready,
    context: Context,
    kit: MatchdayKit,
    indexRepository: ImportedAssetIndexRepository,
    uiStateHolder: MutableState<MatchdayUpdatesUiState>,
) {
    val refreshed =
        withContext(Dispatchers.IO) {
            reconcileRefreshedIndex(context, ready, kit)
        }

    // Persist and publish only when reconciliation produced a different index.
    if (refreshed != null && refreshed != ready.assetIndex) {
        // The save finishes before the state update, so if the save throws, the UI keeps the old
        // index.
        withContext(Dispatchers.IO) {
            saveRefreshedIndex(indexRepository, refreshed)
        }

        uiStateHolder.value = ready.copy(assetIndex = refreshed)
    }
}
