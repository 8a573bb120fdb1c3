/*
 * Four row-selection states: NONE plus three kinds of row.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

enum class MatchdayPlayerRowSelection {
    NONE,
    ORDINARY,
    PLAYER_OFF,
    PLAYER_ON,
}
