/*
 * Reconciles a stored index against the ready state's configured actions and the selected kit,
 * returning the reconciler's result, which may be null.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.MatchdayEventAssetIndexReconciler
import uk.co.obralin.matchdaycompanion.data.MatchdayKit

/**
 * Uses storedIndex, not ready.assetIndex, with the kit read from the holder at call time.
 */
fun reconcileReadyIndex(
    context: Context,
    ready: MatchdayUpdatesUiState.Ready,
    storedIndex: ImportedAssetIndex,
    selectedKitHolder: MutableState<MatchdayKit>,
): ImportedAssetIndex? =
    MatchdayEventAssetIndexReconciler.reconcile(
        context,
        ready.config.actions,
        selectedKitHolder.value,
        storedIndex,
    )
