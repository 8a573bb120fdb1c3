/*
 * Allows promotion only for a "match"-type package that has a parsed match.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchInstallationGate {
    fun shouldPromoteActiveMatch(packageType: String?, packageMatch: Match?): Boolean {
        return packageType == "match" && packageMatch != null
    }
}
