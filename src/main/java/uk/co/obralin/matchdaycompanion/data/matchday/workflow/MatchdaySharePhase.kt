/*
 * Lists four share phases; nothing in this file enforces their order.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

enum class MatchdaySharePhase {
    IDLE,
    PREPARING,
    AWAITING_HANDOFF,
    FAILED,
}
