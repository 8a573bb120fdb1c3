/*
 * Converts player names that carry trailing role markers, (GK) for goalkeeper, (C) for captain and
 * (T) for trialist, between display and stored forms. displayName strips markers for showing,
 * while the add and remove methods take the other markers off, change one, and put the others back
 * through each other. So (C) sits directly after (GK) when present and otherwise goes last.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import kotlin.text.Regex
import kotlin.text.RegexOption

object MatchdayTeamlineNameFormatter {
    /**
     * Each anchored regex is applied once in list order. For example, "Ann (GK) (T) (C)" loses
     * "(T) (C)" at the sixth pattern and then "(GK)" at the eighth.
     */
    private val SUFFIX_PATTERNS = listOf(
        Regex("""\s*\(GK\)\s*\(C\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(C\)\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(GK\)\s*\(T\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(C\)\s*\(T\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*\(C\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*\(C\)\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(C\)\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\s*\(T\)\s*$""", RegexOption.IGNORE_CASE),
    )

    private val CAPTAIN_SUFFIX = Regex("""\s*\(C\)\s*$""", RegexOption.IGNORE_CASE)
    private val GK_SUFFIX = Regex("""\s*\(GK\)\s*$""", RegexOption.IGNORE_CASE)
    private val TRIALIST_SUFFIX = Regex("""\s*\(T\)\s*$""", RegexOption.IGNORE_CASE)

    fun displayName(rawName: String): String {
        var normalised = rawName.trim()
        for (pattern in SUFFIX_PATTERNS) {
            normalised = normalised.replace(pattern, "")
        }
        return normalised.trim()
    }

    /**
     * These checks are case-sensitive and look anywhere in the name, unlike the anchored,
     * case-insensitive patterns displayName uses.
     */
    fun isCaptain(rawName: String): Boolean = rawName.contains("(C)")

    fun isGoalkeeper(rawName: String): Boolean = rawName.contains("(GK)")

    fun isTrialist(rawName: String): Boolean = rawName.contains("(T)")

    /**
     * For a goalkeeper the marker goes right after " (GK)", so "Bo Lee (GK) (T)" becomes "Bo Lee
     * (GK) (C) (T)"; otherwise " (C)" is appended.
     */
    fun withCaptainSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty() || isCaptain(normalised)) return normalised
        return if (isGoalkeeper(normalised)) {
            if (normalised.contains(" (GK)")) {
                normalised.replace(" (GK)", " (GK) (C)")
            } else if (normalised.endsWith("(GK)")) {
                normalised.replace("(GK)", "(GK) (C)")
            } else {
                normalised + " (C)"
            }
        } else normalised + " (C)"
    }

    /**
     * A bare trailing "(C)" is dropped after the spaced ones, and any leftover "(C) (GK)" becomes
     * " (GK)".
     */
    fun withoutCaptainSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty()) return normalised
        val replaced = normalised
            .replace(" (C)", "")
        val stripped = if (replaced.endsWith("(C)")) {
            replaced.dropLast(3)
        } else {
            replaced
        }
        return stripped.replace("(C) (GK)", " (GK)").trim()
    }

    /**
     * "Bo Lee (T) (C)" becomes "Bo Lee", then "Bo Lee (GK) (T)", then "Bo Lee (GK) (C) (T)".
     */
    fun withGoalkeeperSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty() || isGoalkeeper(normalised)) return normalised
        val captain = isCaptain(normalised)
        val trialist = isTrialist(normalised)
        val withoutTrialist = withoutTrialistSuffix(withoutCaptainSuffix(normalised))
        val withGoalkeeper = withoutTrialist + " (GK)"
        val withTrialist = if (trialist) withTrialistSuffix(withGoalkeeper) else withGoalkeeper
        return if (captain) withCaptainSuffix(withTrialist) else withTrialist
    }

    /**
     * This mirrors the method above, so "Bo Lee (GK) (C) (T)" comes back as "Bo Lee (T) (C)".
     */
    fun withoutGoalkeeperSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty() || !isGoalkeeper(normalised)) return normalised
        val captain = isCaptain(normalised)
        val trialist = isTrialist(normalised)
        val withoutTrialist = withoutTrialistSuffix(withoutCaptainSuffix(normalised))
        val replaced = withoutTrialist.replace(" (GK)", "")
        val stripped = if (replaced.endsWith("(GK)")) replaced.dropLast(4) else replaced
        val trimmed = stripped.trim()
        val withTrialist = if (trialist) withTrialistSuffix(trimmed) else trimmed
        return if (captain) withCaptainSuffix(withTrialist) else withTrialist
    }

    fun withTrialistSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty() || isTrialist(normalised)) return normalised
        val captain = isCaptain(normalised)
        val base = withoutCaptainSuffix(normalised)
        // A name that was only "(C)" leaves an empty base; nothing is added, and withCaptainSuffix
        // then returns the empty string.
        val withTrialist = if (base.isNotEmpty()) "$base (T)" else base
        return if (captain) withCaptainSuffix(withTrialist) else withTrialist
    }

    fun withoutTrialistSuffix(rawName: String): String {
        val normalised = rawName.trim()
        if (normalised.isEmpty() || !isTrialist(normalised)) return normalised
        val captain = isCaptain(normalised)
        // The captain marker is removed first so a trailing "(T)" is exposed, then re-added last.
        val replaced = withoutCaptainSuffix(normalised).replace(" (T)", "")
        val stripped = if (replaced.endsWith("(T)")) replaced.dropLast(3) else replaced
        val trimmed = stripped.trim()
        return if (captain) withCaptainSuffix(trimmed) else trimmed
    }

    /**
     * Each run of spaces, tabs or newlines becomes one space.
     */
    fun normalizeWhitespace(rawName: String): String =
        rawName.trim().replace(Regex("""\s+"""), " ")
}
