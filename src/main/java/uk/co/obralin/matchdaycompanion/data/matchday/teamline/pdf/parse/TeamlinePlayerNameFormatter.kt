/*
 * String helpers that turn raw teamline lines into ParsedPlayer values and tidy team names.
 * toParsedPlayer chains three of them in order: it first separates a shirt number stuck to the
 * name, then rewrites a trailing role token in parentheses, and finally splits off a leading shirt
 * number between 1 and 99.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

object TeamlinePlayerNameFormatter {

    fun normalizeStuckShirtNumber(line: String): String {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return trimmed
        val chars = trimmed.toCharArray()
        if (chars.size < 2 || !chars[0].isDigit()) return trimmed
        return when {
            // "10Smith" becomes "10 Smith" and "7Smith" becomes "7 Smith". "123Smith" is returned
            // unchanged because its third character is a digit.
            chars[1].isDigit() && chars.size >= 3 && chars[2].isLetter() ->
                "${chars[0]}${chars[1]} ${trimmed.substring(2)}"
            chars[1].isLetter() -> "${chars[0]} ${trimmed.substring(1)}"
            else -> trimmed
        }
    }

    fun formatName(raw: String): String {
        val parts = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        if (parts.isEmpty()) return raw

        // Only the last token is checked, and "CP" is shown as "C". For example, "9 John Smith CP"
        // becomes "9 John Smith (C)".
        val suffix = when (parts.last()) {
            "GK" -> { parts.removeAt(parts.lastIndex); "GK" }
            "T" -> { parts.removeAt(parts.lastIndex); "T" }
            "CP" -> { parts.removeAt(parts.lastIndex); "C" }
            else -> null
        }

        val baseName = parts.joinToString(" ").trim()
        return if (suffix != null && baseName.isNotEmpty()) {
            "$baseName ($suffix)"
        } else {
            // When the only token was a suffix, baseName is empty and the untrimmed raw string is
            // returned.
            baseName.ifEmpty { raw }
        }
    }

    fun cleanTeamName(raw: String): String {
        var name = raw.trim()
        name = name.replace(Regex("\\s+F\\.C\\.", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\s+FC", RegexOption.IGNORE_CASE), "")
        // This catches a suffix attached with no space, for example "DundeeFC" becomes "Dundee".
        return when {
            name.lowercase().endsWith("f.c.") -> name.dropLast(4).trim()
            name.lowercase().endsWith("fc") -> name.dropLast(2).trim()
            else -> name
        }
    }

    fun splitLeadingShirt(line: String): Pair<String?, String> {
        val trimmed = line.trim()
        val parts = Regex("\\s+").split(trimmed, limit = 2)
        // toIntOrNull gives null for a non-numeric token, and null is not in the range. "0" and
        // "100" are also rejected, so the shirt is null.
        return if (parts.size == 2 && parts[0].toIntOrNull() in 1..99) {
            parts[0] to parts[1]
        } else {
            null to trimmed
        }
    }

    fun toParsedPlayer(rawBeforeFormat: String): ParsedPlayer {
        val normalized = normalizeStuckShirtNumber(rawBeforeFormat)
        val formattedFull = formatName(normalized)
        // Formatting runs before the split, so the role stays with the display name. For example,
        // "10Smith GK" becomes "10 Smith (GK)", which splits into shirt "10" and display "Smith
        // (GK)".
        val (shirt, display) = splitLeadingShirt(formattedFull)
        return ParsedPlayer(
            rawBeforeFormat,
            shirt,
            display,
        )
    }
}
