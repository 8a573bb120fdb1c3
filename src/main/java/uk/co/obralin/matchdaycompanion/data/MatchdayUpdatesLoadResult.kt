/*
 * Three outcomes of loading the updates config: parsed, file absent, or file present but not
 * usable.
 */
package uk.co.obralin.matchdaycompanion.data

sealed class MatchdayUpdatesLoadResult {
    data class Success(val config: MatchdayUpdatesConfig) : MatchdayUpdatesLoadResult()
    data object Missing : MatchdayUpdatesLoadResult()
    data object Invalid : MatchdayUpdatesLoadResult()
}
