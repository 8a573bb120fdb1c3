/*
 * Keeps at most one workflow session per action id in memory, creating it through
 * MatchdayWorkflowEngine on first request and replacing it when an updated copy is stored.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction

class MatchdayWorkflowSessionStore {
    private val sessions = mutableMapOf<String, MatchdayWorkflowSession>()

    /**
     * Once a session exists, matchId and teamlineFingerprint are ignored, so a changed match or
     * teamline needs discard before a fresh session is built.
     */
    fun getOrCreate(action: MatchdayAction, matchId: String = "", teamlineFingerprint: String = ""): MatchdayWorkflowSession =
        sessions.getOrPut(action.id) {
            MatchdayWorkflowEngine.createSession(action, matchId, teamlineFingerprint)
        }

    /**
     * Sessions are immutable, so changes only persist once stored here.
     */
    fun update(session: MatchdayWorkflowSession) {
        sessions[session.actionId] = session
    }

    fun discard(actionId: String) {
        sessions.remove(actionId)
    }

    fun clear() {
        sessions.clear()
    }

    fun hasSession(actionId: String): Boolean = sessions.containsKey(actionId)
}
