/*
 * Sorts each question of a MatchdayAction into a MatchdayWorkflowQuestionType based on its raw
 * type text. It then filters the action's questions in two steps: supportedQuestions drops the
 * UNSUPPORTED ones, and implementedQuestions keeps only those that isImplemented accepts.
 * notImplementedMessage gives user-facing text for each type.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

object MatchdayWorkflowQuestionSupport {

    fun supportedQuestions(action: MatchdayAction): List<MatchdayQuestion> =
        action.questions.filter { resolveType(it) != MatchdayWorkflowQuestionType.UNSUPPORTED }

    /**
     * Because resolveType never returns NOT_IMPLEMENTED and supportedQuestions has already removed
     * UNSUPPORTED, this currently returns the same questions as supportedQuestions, in the same
     * order.
     */
    fun implementedQuestions(action: MatchdayAction): List<MatchdayQuestion> =
        supportedQuestions(action).filter { isImplemented(resolveType(it)) }

    fun resolveType(question: MatchdayQuestion): MatchdayWorkflowQuestionType {
        // Matching ignores surrounding whitespace and case, so " ScoreHome " resolves to
        // SCORE_HOME. A null type or unlisted text falls to UNSUPPORTED, and "penaltyoutcome"
        // shares SINGLE_CHOICE.
        return when (question.type?.trim()?.lowercase()) {
            "scorehome" -> MatchdayWorkflowQuestionType.SCORE_HOME
            "scoreaway" -> MatchdayWorkflowQuestionType.SCORE_AWAY
            "singlechoice" -> MatchdayWorkflowQuestionType.SINGLE_CHOICE
            "penaltyoutcome" -> MatchdayWorkflowQuestionType.SINGLE_CHOICE
            "playerchoice" -> MatchdayWorkflowQuestionType.PLAYER_CHOICE
            "teamchoice" -> MatchdayWorkflowQuestionType.TEAM_CHOICE
            "substitutionselection" -> MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION
            else -> MatchdayWorkflowQuestionType.UNSUPPORTED
        }
    }

    fun isImplemented(type: MatchdayWorkflowQuestionType): Boolean {
        // True for every type except NOT_IMPLEMENTED and UNSUPPORTED.
        return type == MatchdayWorkflowQuestionType.TEAM_CHOICE ||
            type == MatchdayWorkflowQuestionType.PLAYER_CHOICE ||
            type == MatchdayWorkflowQuestionType.SINGLE_CHOICE ||
            type == MatchdayWorkflowQuestionType.SCORE_HOME ||
            type == MatchdayWorkflowQuestionType.SCORE_AWAY ||
            type == MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION
    }

    fun notImplementedMessage(type: MatchdayWorkflowQuestionType): String {
        // The when has no else branch, so adding an enum constant fails compilation until it gets
        // a message here.
        return when (type) {
            MatchdayWorkflowQuestionType.UNSUPPORTED -> "This question type is not supported."
            MatchdayWorkflowQuestionType.SCORE_HOME,
            MatchdayWorkflowQuestionType.SCORE_AWAY -> "Score questions are not implemented yet."
            MatchdayWorkflowQuestionType.TEAM_CHOICE -> "This question is not implemented yet."
            MatchdayWorkflowQuestionType.SINGLE_CHOICE -> "Choice questions are not implemented yet."
            MatchdayWorkflowQuestionType.PLAYER_CHOICE -> "Player selection is not implemented yet."
            MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION -> "Substitution selection is not implemented yet."
            MatchdayWorkflowQuestionType.NOT_IMPLEMENTED -> "This question is not implemented yet."
        }
    }
}
