/*
 * Reconciles the ready state's current asset index against its configured actions for a kit the
 * caller passes directly, returning the reconciler's result, which may be null.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.MatchdayEventAssetIndexReconciler
import uk.co.obralin.matchdaycompanion.data.MatchdayKit

fun reconcileRefreshedIndex(
    context: Context,
    ready: MatchdayUpdatesUiState.Ready,
    kit: MatchdayKit,
): ImportedAssetIndex? =
    MatchdayEventAssetIndexReconciler.reconcile(
        context,
        ready.config.actions,
        kit,
        ready.assetIndex,
    )
