/*
 * Reconciles a stored index against the actions of a successful load result and the currently
 * selected kit, returning the reconciler's result, which may be null.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.MatchdayEventAssetIndexReconciler
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesLoadResult

/**
 * The result must be MatchdayUpdatesLoadResult.Success, because any other value makes the cast
 * throw ClassCastException.
 */
fun reconcileStoredIndex(
    context: Context,
    result: MatchdayUpdatesLoadResult,
    storedIndex: ImportedAssetIndex,
    selectedKitHolder: MutableState<MatchdayKit>,
): ImportedAssetIndex? =
    MatchdayEventAssetIndexReconciler.reconcile(
        context,
        (result as MatchdayUpdatesLoadResult.Success).config.actions,
        selectedKitHolder.value,
        storedIndex,
    )
