/*
 * Holds one side's pickable players, split into starters and substitutes.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayTeamlineSquad(
    val starters: List<MatchdaySelectablePlayer>,
    val substitutes: List<MatchdaySelectablePlayer>,
) {
    /**
     * Rebuilt on each read, with starters first. selectablePlayers filters this same order.
     */
    val allPlayers: List<MatchdaySelectablePlayer>
        get() = starters + substitutes

    val selectablePlayers: List<MatchdaySelectablePlayer>
        get() = allPlayers.filter { it.isSelectable }

    val isEmpty: Boolean
        get() = starters.isEmpty() && substitutes.isEmpty()
}
