/*
 * Lists the three ways a share handoff can end.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

enum class MatchdayShareHandoffResult {
    HANDED_OFF,
    CANCELLED,
    FAILED,
}
