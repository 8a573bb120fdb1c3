/*
 * Lists the kinds of match event, each with a human-readable label for display.
 */
package uk.co.obralin.matchdaycompanion.data

enum class MatchEventType(val label: String) {
    KICK_OFF("Kick Off"),
    GOAL_HOME("Goal Home"),
    GOAL_AWAY("Goal Away"),
    YELLOW_CARD("Yellow Card"),
    RED_CARD("Red Card"),
    SUBSTITUTION("Substitution"),
    HALF_TIME("Half Time"),
    FULL_TIME("Full Time"),
}
