/*
 * Wraps one nullable goal resolution value as this data class's only field.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayVideoResolution(
    val carlukePlayerGoal: MatchdayCarlukePlayerGoalResolution?,
)
