/*
 * Writes debug log lines under one tag that describe how a package's match metadata was resolved
 * and how the active match changed around an import. Every line is made of space-separated
 * key=value pairs. Matches are rendered through describe, so entries logged before and after an
 * import print the same fields.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log

object MatchMetadataDiagnostics {
    const val LOG_TAG = "CRFCMatchMetadata"

    fun logResolvedPackageMetadata(
        packageId: String,
        packageType: String?,
        matchJsonExists: Boolean,
        packageJsonMatchExists: Boolean,
        resolvedMatch: Match?
    ) {
        // Only a packageType of exactly "match" counts; null or any other value logs
        // matchMetadataRequired=false with the ignored_non_match_package action.
        val isMatch = packageType == "match"
        Log.d(
            LOG_TAG,
            "resolvedPackageMetadata packageId=$packageId packageType=$packageType " +
                "matchJsonExists=$matchJsonExists packageJsonMatchExists=$packageJsonMatchExists " +
                "matchMetadataRequired=$isMatch matchMetadataAction=${if (isMatch) "validated_match_package" else "ignored_non_match_package"} " +
                "resolvedMatch=${describe(resolvedMatch)}"
        )
    }

    fun logNonMatchImportActiveMatch(existing: Match?, persisted: Match?) {
        // promoted=false is fixed text, because this line records imports of non-match packages.
        Log.d(
            LOG_TAG,
            "matchMetadataAction=ignored_non_match_package activeMatchBeforeImport=${describe(existing)} " +
                "activeMatchAfterImport=${describe(persisted)} promoted=false"
        )
    }

    fun logActiveMatchBeforePromotion(existing: Match?) {
        Log.d(LOG_TAG, "activeMatchBeforeImport=${describe(existing)}")
    }

    fun logActiveMatchAfterPromotion(persisted: Match?, promoteSucceeded: Boolean) {
        Log.d(
            LOG_TAG,
            "activeMatchAfterImport promoteSucceeded=$promoteSucceeded persisted=${describe(persisted)}"
        )
    }

    fun logUiActiveMatchRefreshed(match: Match?) {
        Log.d(LOG_TAG, "uiActiveMatchRefreshed=${describe(match)}")
    }

    fun logMatchUpdatesHeader(match: Match) {
        Log.d(
            LOG_TAG,
            "matchUpdatesHeader home=${match.homeTeam} away=${match.awayTeam} competition=${match.competition} " +
                "date=${match.date} kickOff=${match.kickOff} venue=${match.venue} matchId=${match.matchId}"
        )
    }

    fun describe(match: Match?): String {
        // A null match prints as none; otherwise the bracketed form leaves out formatVersion and
        // rawJson, so those two fields never reach the log.
        if (match == null) return "none"
        return "[matchId=${match.matchId} home=${match.homeTeam} away=${match.awayTeam} " +
            "competition=${match.competition} date=${match.date} kickOff=${match.kickOff} venue=${match.venue}]"
    }
}
