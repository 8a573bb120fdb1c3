package uk.co.obralin.matchdaycompanion.data.matchday

/**
 * Matchday player-video filename derived from a player display name.
 *
 * Rule: `<LastToken><OtherTokens>.mp4` using only letters and digits (no spaces, hyphens, apostrophes).
 * Role suffixes such as (GK), (C) and (T) are stripped before deriving the filename.
 */
object MatchdayPlayerVideoFilenameSanitizer {

    /**
     * Each pattern runs once, in this order. Without the combined forms, "X (GK) (C)" would lose
     * only "(C)" and keep "(GK)".
     */
    private val SUFFIX_PATTERNS: List<Regex> = listOf(
        Regex("""\s*\(GK\)\s*\(C\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(C\)\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(GK\)\s*\(T\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(C\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*$""", RegexOption.IGNORE_CASE),
    )

    /** `<SanitizedName>.mp4`, or empty if the player name has no usable characters. */
    fun sanitizedFilename(playerName: String): String {
        val stem = sanitizedStem(playerName)
        // Returns empty rather than ".mp4", so callers can detect a name with nothing usable.
        return if (stem.isEmpty()) "" else "$stem.mp4"
    }

    /** Filename stem without extension. */
    fun sanitizedStem(playerName: String): String {
        val base = normalizedPlayerName(playerName)
        val parts = base.split(' ').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""
        if (parts.size == 1) return filenameSafe(parts.single())
        val lastToken = parts.last()
        // All earlier tokens follow the last one, e.g. "Sean O'Neil (C)" becomes "O'Neil" +
        // "Sean", which gives "ONeilSean".
        val otherTokens = parts.dropLast(1).joinToString("")
        return filenameSafe(lastToken + otherTokens)
    }

    /** Strips role suffixes, normalises apostrophes and collapses whitespace. */
    fun normalizedPlayerName(name: String): String {
        var text = name.trim()
        for (re in SUFFIX_PATTERNS) {
            text = re.replace(text, "")
        }
        text = text
            .replace('\u2019', '\'')
            .replace('\u2018', '\'')
            .replace('`', '\'')
        return text.replace(Regex("""\s+"""), " ").trim()
    }

    private fun filenameSafe(text: String): String =
        buildString(text.length) {
            for (ch in text) {
                // isLetterOrDigit is Unicode-aware, so accented letters are kept while apostrophes
                // and hyphens are dropped.
                if (ch.isLetterOrDigit()) append(ch)
            }
        }
}
