/*
 * Acts as a Compose DisposableEffect result: disposing it sets the share handoff bus listener to
 * null.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.runtime.DisposableEffectResult

import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareHandoffBus

class ClearShareListener : DisposableEffectResult {
    override fun dispose() = MatchdayShareHandoffBus.setListener(null)
}
