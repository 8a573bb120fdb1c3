/*
 * Builds the text outputs offered for a matchday action. resolve builds a placeholder context from
 * the match, score and answers, and optionally adds composed question text. It then picks raw
 * templates for the action and keeps those the presentation filter can fill. Each failing stage
 * returns an Error with its own message rather than an empty success.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction

/**
 * Resolves one or more presentable output templates for a matchday action.
 */
object MatchdayTemplateEngine {

    fun resolve(
        action: MatchdayAction,
        match: Match,
        answers: MatchdayWorkflowAnswers,
        homeScore: Int = 0,
        awayScore: Int = 0,
    ): MatchdayTemplateResolution {
        var context = MatchdayPlaceholderContext.from(
            match = match,
            homeScore = homeScore,
            awayScore = awayScore,
            answers = answers,
            action = action,
        )

        // Composed text is stored under the questionText key so templates can use it. Blank or
        // null text stops resolution before any template is looked up.
        if (action.composeFromQuestionText) {
            val composed = MatchdayQuestionTextComposer.compose(action, answers, context)
            if (composed.isNullOrBlank()) {
                return MatchdayTemplateResolution.Error(
                    "No question text could be composed for ${action.title}.",
                )
            }
            context = context.withReplacement("questionText", composed)
        }

        val rawTemplates = MatchdayOutputTemplateSelector.templatesFor(action, answers)
        if (rawTemplates.isEmpty()) {
            return MatchdayTemplateResolution.Error(
                "No output templates are configured for this action.",
            )
        }

        val presentable = MatchdayTemplatePresentationFilter.presentableTemplates(rawTemplates, context)
        if (presentable.isEmpty()) {
            return MatchdayTemplateResolution.Error(
                "No valid output template could be resolved for ${action.title}.",
            )
        }

        return MatchdayTemplateResolution.Success(presentable)
    }
}
