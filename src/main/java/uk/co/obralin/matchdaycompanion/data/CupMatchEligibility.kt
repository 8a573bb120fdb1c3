/*
 * Holds a cup-only action id set, copied from the grouper's extra-time and penalties ids, plus a
 * name-based cup check.
 */
package uk.co.obralin.matchdaycompanion.data

@Deprecated("Cup competition inference removed; use MatchdayVideoAvailability per action.")
object CupMatchEligibility {
    val CUP_ONLY_ACTION_IDS: Set<String> = MatchdayActionGrouper.EXTRA_TIME_PENALTIES_ACTION_IDS.toSet()

    /**
     * Matches any competition whose name contains "cup" in any case, such as "League Cup".
     */
    fun isCupEligible(competition: String): Boolean =
        competition.contains("cup", ignoreCase = true)

    fun requiresCupEligibility(actionId: String): Boolean = false
}
