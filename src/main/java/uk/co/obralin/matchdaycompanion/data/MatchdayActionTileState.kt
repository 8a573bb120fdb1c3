/*
 * Pairs an action with whether its tile is enabled and, when disabled, the reason why.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayActionTileState(
    val action: MatchdayAction,
    val enabled: Boolean,
    val disabledReason: String?,
)
