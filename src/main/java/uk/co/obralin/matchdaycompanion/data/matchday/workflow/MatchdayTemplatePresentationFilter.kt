/*
 * Fills each template against a placeholder context and keeps only the best-fitting results. A
 * template's score counts its distinct placeholder keys outside the base set of team, venue,
 * competition, score and questionText keys.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction

/**
 * Chooses presentable template options.
 * When several templates resolve, keeps those with the most event-specific placeholders filled.
 */
object MatchdayTemplatePresentationFilter {

    fun presentableTemplates(
        templates: List<String>,
        context: MatchdayPlaceholderContext,
    ): List<String> {
        // Templates the resolver returns null for are dropped before scoring. The score comes from
        // the raw template, not the filled text.
        val scored = templates.mapNotNull { raw ->
            val resolved = MatchdayPlaceholderResolver.resolve(raw, context) ?: return@mapNotNull null
            eventSpecificPlaceholderCount(raw) to resolved
        }
        if (scored.isEmpty()) return emptyList()

        // Every template tied at the top score is kept in input order. For example, scores 2, 0, 2
        // keep the first and third.
        val maxScore = scored.maxOf { (score, _) -> score }
        return scored
            .filter { it.first == maxScore }
            .map { it.second }
    }

    fun eventSpecificPlaceholderCount(template: String): Int =
        uniquePlaceholderKeys(template)
            .count { key -> key !in basePlaceholderKeys }

    /**
     * Repeated keys count once.
     */
    fun uniquePlaceholderKeys(template: String): List<String> =
        MatchdayPlaceholderResolver.placeholderTokens(template)
            .toSet()
            .toList()

    private val basePlaceholderKeys: Set<String> = setOf(
        "homeTeam",
        "awayTeam",
        "venue",
        "competition",
        "homeScore",
        "awayScore",
        "scoreline",
        "questionText",
    )

    fun questionPlaceholderTokens(action: MatchdayAction): Set<String> =
        MatchdayWorkflowQuestionSupport.supportedQuestions(action)
            .mapNotNull { question ->
                question.placeholderToken?.trim()?.takeIf { it.isNotEmpty() }
            }.toSet()
}
