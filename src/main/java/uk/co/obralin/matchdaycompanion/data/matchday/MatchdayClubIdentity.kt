package uk.co.obralin.matchdaycompanion.data.matchday

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSide

/** Identity of the club that owns Matchday data. */
object MatchdayClubIdentity {
    const val CARLUKE_ROVERS_TEAM_ID = "Carluke-Rovers"

    fun isObraLin(teamNameOrId: String?): Boolean {
        val normalized = teamNameOrId?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        if (normalized.equals(CARLUKE_ROVERS_TEAM_ID, ignoreCase = true)) return true
        // Dropping everything but letters and digits lets spaced or suffixed names match, e.g.
        // "Carluke Rovers FC" becomes "carlukeroversfc", which contains "obralin".
        return normalized.lowercase().replace(Regex("[^a-z0-9]"), "").contains("obralin")
    }

    /**
     * Returns which side the club occupies for this fixture, or null if neither team matches.
     * If both sides match, returns null.
     */
    fun carlukeFixtureSide(match: Match): MatchdayTeamSide? {
        val homeIsCarluke = isObraLin(match.homeTeam)
        val awayIsCarluke = isObraLin(match.awayTeam)
        return when {
            // When both names match, the fixture is ambiguous, so no side is chosen.
            homeIsCarluke && awayIsCarluke -> null
            homeIsCarluke -> MatchdayTeamSide.HOME
            awayIsCarluke -> MatchdayTeamSide.AWAY
            else -> null
        }
    }
}
