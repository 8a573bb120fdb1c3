/*
 * Builds one sentence from a workflow's answers, taking the question texts in supported-question
 * order. A selected single-choice option can list question ids whose text is suppressed. For such
 * a question, the option's own text replaces the question text, but only if that option lists its
 * own question; otherwise the question adds nothing. Each fragment runs through the placeholder
 * resolver and is dropped if empty or if placeholders remain unresolved. The fragments are then
 * joined, whitespace is collapsed, and null is returned if nothing is left.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayChoiceOption
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

/**
 * Composes presentation text from answered questions and the current placeholder context.
 */
object MatchdayQuestionTextComposer {

    fun compose(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
        context: MatchdayPlaceholderContext,
    ): String? {
        // Suppressions are gathered across all questions first, so an option can suppress a
        // question that comes before it.
        val suppressedIds = suppressedQuestionIds(action, answers)
        val fragments = buildList {
            // Fragments follow the supported question order.
            MatchdayWorkflowQuestionSupport.supportedQuestions(action).forEach { question ->
                if (question.id in suppressedIds) {
                    // A suppressed question skips the skipped and answered checks; it contributes
                    // only its own selected option's text, when present.
                    substituteFragmentText(question, answers)?.let { text ->
                        resolvedFragment(text, context)?.let(::add)
                    }
                    return@forEach
                }
                if (!shouldIncludeFragment(question, answers)) return@forEach
                val raw = question.text?.trim().orEmpty()
                if (raw.isEmpty()) return@forEach
                resolvedFragment(raw, context)?.let(::add)
            }
        }
        // For example, the fragments "Goal " and "by  Smith" join and collapse to "Goal by Smith".
        return normalizeWhitespace(fragments.joinToString(" ")).takeIf { it.isNotEmpty() }
    }

    private fun shouldIncludeFragment(
        question: MatchdayQuestion,
        answers: MatchdayWorkflowAnswers,
    ): Boolean {
        if (question.text?.trim().isNullOrEmpty()) return false
        if (answers.wasSkipped(question.id)) return false
        if (!answers.isAnswered(question)) return false
        return true
    }

    private fun suppressedQuestionIds(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): Set<String> {
        // A linked set removes duplicate ids when several options suppress the same question.
        val ids = linkedSetOf<String>()
        MatchdayWorkflowQuestionSupport.supportedQuestions(action).forEach { question ->
            if (MatchdayWorkflowQuestionSupport.resolveType(question) != MatchdayWorkflowQuestionType.SINGLE_CHOICE) return@forEach
            val option = selectedOption(question, answers) ?: return@forEach
            ids += option.suppressQuestionTextIds
        }
        return ids
    }

    private fun substituteFragmentText(
        question: MatchdayQuestion,
        answers: MatchdayWorkflowAnswers,
    ): String? {
        if (MatchdayWorkflowQuestionSupport.resolveType(question) != MatchdayWorkflowQuestionType.SINGLE_CHOICE) return null
        val option = selectedOption(question, answers) ?: return null
        if (question.id !in option.suppressQuestionTextIds) return null
        return option.text?.trim().orEmpty().takeIf { it.isNotEmpty() }
    }

    private fun selectedOption(
        question: MatchdayQuestion,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayChoiceOption? {
        val selection = answers.choiceAnswer(question.id) ?: return null
        // A stored option id that no longer matches any option yields null, as if unanswered.
        return question.choiceOptions.firstOrNull { it.id == selection.optionId }
    }

    private fun resolvedFragment(text: String, context: MatchdayPlaceholderContext): String? {
        val resolved = MatchdayPlaceholderResolver.resolve(text, context)?.trim().orEmpty()
        if (resolved.isEmpty()) return null
        // The whole fragment is dropped so raw placeholder tokens never reach the composed text.
        if (MatchdayPlaceholderResolver.containsUnresolvedPlaceholders(resolved)) return null
        return resolved
    }

    private fun normalizeWhitespace(text: String): String =
        text.replace(Regex("\\s+"), " ").trim()
}
