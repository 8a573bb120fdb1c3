/*
 * Reads typed score text after trimming, and returns the whole number only if it lies between 0
 * and MAX_SCORE, else null.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

object MatchdayScoreValidation {
    const val MAX_SCORE = 99

    fun parseNonNegative(raw: String): Int? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return trimmed.toIntOrNull()?.takeIf { it in 0..MAX_SCORE }
    }
}
