/*
 * Pairs the parsed matchday actions with the exact JSON text they came from.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayUpdatesConfig(
    val actions: List<MatchdayAction>,
    val rawJson: String
)
