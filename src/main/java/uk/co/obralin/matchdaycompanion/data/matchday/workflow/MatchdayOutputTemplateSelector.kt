/*
 * Chooses which output templates an action renders: the first supported question that is
 * single-choice and flagged for option templates decides, using the templates of the option
 * answered for it, and the action's own templates come back whenever that question, a matching
 * answered option or that option's templates are missing.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction

object MatchdayOutputTemplateSelector {
    fun templatesFor(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): List<String> {
        val optionQuestion = MatchdayWorkflowQuestionSupport
            .supportedQuestions(action)
            .firstOrNull { question ->
                MatchdayWorkflowQuestionSupport.resolveType(question) ==
                    MatchdayWorkflowQuestionType.SINGLE_CHOICE &&
                    question.usesOptionTemplates == true
            } ?: return action.outputTemplates

        val selectedOptionId = answers.choiceAnswer(optionQuestion.id)?.optionId
        val selectedOption = optionQuestion.choiceOptions.firstOrNull { it.id == selectedOptionId }
            ?: return action.outputTemplates

        return selectedOption.templates.ifEmpty { action.outputTemplates }
    }
}
