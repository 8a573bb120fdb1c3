/*
 * Passes share hand-off results, tagged with a transaction id, to at most one listener. Setting a
 * listener replaces the previous one, and a result published with no listener is dropped.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.IntentFilter
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayShareHandoffResult

object MatchdayShareHandoffBus {
    /**
     * Volatile makes a listener set on one thread visible to publish on another.
     */
    @Volatile
    private var listener: ((String, MatchdayShareHandoffResult) -> Unit)? = null

    fun setListener(listener: ((String, MatchdayShareHandoffResult) -> Unit)?) {
        this.listener = listener
    }

    fun publish(transactionId: String, result: MatchdayShareHandoffResult) {
        listener?.invoke(transactionId, result)
    }

    fun intentFilter(): IntentFilter =
        IntentFilter("uk.co.obralin.matchdaycompanion.action.MATCHDAY_SHARE_HANDOFF")
}
