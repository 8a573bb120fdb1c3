/*
 * Sorts extracted teamline PDF text into one of the three TeamlinePdfFormat values by looking for
 * marker phrases in the lower-cased text. It tests the redesigned layout first, then the legacy
 * one, then a looser redesigned check. A separate line-based check finds dash team separators,
 * which the parser uses to give unrecognised text one legacy attempt.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

object TeamlinePdfFormatDetector {

    fun detect(plainText: String): TeamlinePdfFormat {
        val lower = plainText.lowercase()

        val redesignedMarkers = listOf(
            "match officials",
            "lineups",
            "substitutes",
            "my scottish football",
            "comet - scottish football association",
        )
        val redesignedHits = redesignedMarkers.count { marker -> lower.contains(marker) }
        // `&&` binds tighter than `||`, so either three of the five markers match, or the footer
        // phrase and "lineups" match together. For example, text with only "lineups" and
        // "substitutes" scores 2 and falls through.
        if (redesignedHits >= 3 || lower.contains("comet - scottish football association") && lower.contains("lineups")) {
            return TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA
        }

        val legacyMarkers = listOf(
            "analyticom comet",
            "substitutions",
            "gk cp:",
            "goalkeeper:",
        )
        val legacyHits = legacyMarkers.count { marker -> lower.contains(marker) }
        // "analyticom comet" decides legacy on its own. Otherwise "substitutions" already counts
        // as one hit, so a single further legacy marker plus "start list" is needed.
        if (lower.contains("analyticom comet") ||
            (lower.contains("start list") && lower.contains("substitutions") && legacyHits >= 2)
        ) {
            return TeamlinePdfFormat.LEGACY_ANALYTICOM
        }
        // This looser redesigned test is reached only after both legacy tests fail.
        if (lower.contains("lineups") && lower.contains("substitutes") && lower.contains("staff")) {
            return TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA
        }
        return TeamlinePdfFormat.UNRECOGNIZED
    }

    // True when a line is a bare "-" or looks like "Home Team - Away Team".
    fun hasLoneDashTeamSeparator(plainText: String): Boolean {
        // Any trimmed line with a space-padded dash matches, not only team pairs. "Rangers-Celtic"
        // without spaces does not match.
        return plainText.lineSequence()
            .map { it.trim() }
            .any { line -> line == "-" || Regex("""^.+\s+-\s+.+$""").matches(line) }
    }
}
