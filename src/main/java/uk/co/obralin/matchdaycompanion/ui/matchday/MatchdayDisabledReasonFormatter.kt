/*
 * Shortens one known disabled reason for compact display and passes any other string, or null,
 * through unchanged.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

object MatchdayDisabledReasonFormatter {

    fun compactDisplayReason(reason: String?): String? =
        when (reason) {
            "Not a cup match" -> "Not available"
            else -> reason
        }
}
