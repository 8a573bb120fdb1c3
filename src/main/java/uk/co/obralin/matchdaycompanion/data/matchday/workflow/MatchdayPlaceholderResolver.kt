/*
 * Fills {token} placeholders in templates from a MatchdayPlaceholderContext on an all-or-nothing
 * basis: a template yields text only when every token it names is supported and has a non-blank
 * value, otherwise it yields null.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

object MatchdayPlaceholderResolver {
    /**
     * Group 1 is the bare token, so {homeTeam} gives homeTeam; empty braces {} do not match.
     */
    private val tokenPattern = Regex("\\{([^}]+)\\}")

    fun placeholderTokens(template: String): List<String> {
        return tokenPattern.findAll(template).map { it.groupValues[1] }.toList()
    }

    fun containsUnresolvedPlaceholders(text: String): Boolean {
        return tokenPattern.containsMatchIn(text)
    }

    fun allTokensResolvable(
        template: String,
        context: MatchdayPlaceholderContext,
    ): Boolean {
        val tokens = placeholderTokens(template)
        if (tokens.isEmpty()) return true
        return tokens.all { token ->
            token in context.supportedTokens && !context.valueForToken(token).isNullOrBlank()
        }
    }

    fun resolve(
        template: String,
        context: MatchdayPlaceholderContext,
    ): String? {
        if (!allTokensResolvable(template, context)) return null
        var resolved = template
        // Replacement runs token by token on the growing string, so a value that itself contains a
        // later token such as {awayTeam} gets expanded too.
        placeholderTokens(template).forEach { token ->
            val value = context.valueForToken(token) ?: return null
            resolved = resolved.replace("{$token}", value)
        }
        // Any brace pattern still left, for example one brought in by an inserted value, makes the
        // whole result null.
        return if (containsUnresolvedPlaceholders(resolved)) null else resolved
    }

    fun resolveAll(
        templates: List<String>,
        context: MatchdayPlaceholderContext,
    ): List<String> {
        // Templates that cannot be resolved are dropped, so the result may be shorter than the
        // input or empty.
        return templates.mapNotNull { template -> resolve(template, context) }
    }
}
