package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

data class MatchdayWorkflowAnswers(
    val values: Map<String, MatchdayWorkflowAnswerValue> = emptyMap(),
    val skippedOptionalQuestionIds: Set<String> = emptySet()
) {
    fun withTeamAnswer(question: MatchdayQuestion, selection: MatchdayTeamSelection): MatchdayWorkflowAnswers {
        // Every answer removes the id from the skipped set, so an id is never both answered and
        // skipped.
        return copy(
            values = values + (question.id to MatchdayWorkflowAnswerValue.Team(selection)),
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - question.id
        )
    }

    /**
     * A name may be stored without a selection; playerSelection then returns null while
     * playerAnswer returns the name.
     */
    fun withPlayerAnswer(
        question: MatchdayQuestion,
        displayName: String,
        selection: MatchdaySelectedPlayer? = null
    ): MatchdayWorkflowAnswers {
        return copy(
            values = values + (question.id to MatchdayWorkflowAnswerValue.Player(displayName, selection)),
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - question.id
        )
    }

    /**
     * The display name is taken from the selection, so the stored name and the selection always
     * agree.
     */
    fun withPlayerSelection(question: MatchdayQuestion, selected: MatchdaySelectedPlayer): MatchdayWorkflowAnswers =
        withPlayerAnswer(
            question = question,
            displayName = selected.displayName,
            selection = selected
        )

    fun withChoiceAnswer(question: MatchdayQuestion, selection: MatchdayChoiceSelection): MatchdayWorkflowAnswers {
        return copy(
            values = values + (question.id to MatchdayWorkflowAnswerValue.Choice(selection)),
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - question.id
        )
    }

    fun withScoreAnswer(question: MatchdayQuestion, value: Int): MatchdayWorkflowAnswers {
        // Zero is a valid score; a negative value throws IllegalArgumentException.
        require(value >= 0) { "Score must be non-negative" }
        return copy(
            values = values + (question.id to MatchdayWorkflowAnswerValue.Score(value)),
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - question.id
        )
    }

    fun withSubstitutionAnswer(question: MatchdayQuestion, selection: MatchdaySubstitutionSelection): MatchdayWorkflowAnswers {
        return copy(
            values = values + (question.id to MatchdayWorkflowAnswerValue.Substitution(selection)),
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - question.id
        )
    }

    /**
     * Leaves the question neither answered nor skipped, so it reads as open again.
     */
    fun clearSubstitutionAnswer(questionId: String): MatchdayWorkflowAnswers {
        return copy(
            values = values - questionId,
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - questionId
        )
    }

    /**
     * Drops any stored value so the skip is the only record for this id.
     */
    fun withSkippedOptional(questionId: String): MatchdayWorkflowAnswers {
        return copy(
            values = values - questionId,
            skippedOptionalQuestionIds = skippedOptionalQuestionIds + questionId
        )
    }

    fun withoutPlayerAnswers(action: MatchdayAction): MatchdayWorkflowAnswers = withoutQuestionTypes(
        action = action,
        type = MatchdayWorkflowQuestionType.PLAYER_CHOICE
    )

    fun withoutSubstitutionAnswers(action: MatchdayAction): MatchdayWorkflowAnswers = withoutQuestionTypes(
        action = action,
        type = MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION
    )

    fun withoutChoiceAnswers(action: MatchdayAction): MatchdayWorkflowAnswers = withoutQuestionTypes(
        action = action,
        type = MatchdayWorkflowQuestionType.SINGLE_CHOICE
    )

    /**
     * Home and away scores are cleared together because both types match.
     */
    fun withoutScoreAnswers(action: MatchdayAction): MatchdayWorkflowAnswers {
        val questionIds = MatchdayWorkflowQuestionSupport.supportedQuestions(action)
            .filter { question ->
                when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
                    MatchdayWorkflowQuestionType.SCORE_HOME,
                    MatchdayWorkflowQuestionType.SCORE_AWAY -> true
                    else -> false
                }
            }
            .map { question -> question.id }
            .toSet()

        if (questionIds.isEmpty()) return this

        return copy(
            values = values.filterKeys { key -> key !in questionIds },
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - questionIds
        )
    }

    /**
     * Only ids of questions supported for the given action are cleared; answers to other ids are
     * kept.
     */
    private fun withoutQuestionTypes(
        action: MatchdayAction,
        type: MatchdayWorkflowQuestionType
    ): MatchdayWorkflowAnswers {
        val questionIds = MatchdayWorkflowQuestionSupport.supportedQuestions(action)
            .filter { question -> MatchdayWorkflowQuestionSupport.resolveType(question) == type }
            .map { question -> question.id }
            .toSet()

        // Returns the same instance when no question matches, avoiding a needless copy.
        if (questionIds.isEmpty()) return this

        return copy(
            values = values.filterKeys { key -> key !in questionIds },
            skippedOptionalQuestionIds = skippedOptionalQuestionIds - questionIds
        )
    }

    /**
     * Returns null both when nothing is stored and when the stored value is of another kind.
     */
    fun teamAnswer(questionId: String): MatchdayTeamSelection? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Team)?.selection

    fun playerAnswer(questionId: String): String? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Player)?.displayName

    fun playerSelection(questionId: String): MatchdaySelectedPlayer? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Player)?.selection

    fun choiceAnswer(questionId: String): MatchdayChoiceSelection? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Choice)?.selection

    fun scoreAnswer(questionId: String): Int? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Score)?.value

    fun substitutionAnswer(questionId: String): MatchdaySubstitutionSelection? =
        (values[questionId] as? MatchdayWorkflowAnswerValue.Substitution)?.selection

    fun isAnswered(question: MatchdayQuestion): Boolean {
        // A question whose required flag is unset counts as required.
        return when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
            MatchdayWorkflowQuestionType.TEAM_CHOICE -> {
                if (question.required != false) {
                    teamAnswer(question.id) != null
                } else {
                    teamAnswer(question.id) != null || question.id in skippedOptionalQuestionIds
                }
            }
            MatchdayWorkflowQuestionType.PLAYER_CHOICE -> {
                // Player questions accept a skip even when required, unlike team, choice and score
                // questions. A blank or whitespace-only name counts as unanswered.
                !playerAnswer(question.id).isNullOrBlank() || question.id in skippedOptionalQuestionIds
            }
            MatchdayWorkflowQuestionType.SINGLE_CHOICE -> {
                if (question.required != false) {
                    choiceAnswer(question.id) != null
                } else {
                    choiceAnswer(question.id) != null || question.id in skippedOptionalQuestionIds
                }
            }
            MatchdayWorkflowQuestionType.SCORE_HOME,
            MatchdayWorkflowQuestionType.SCORE_AWAY -> {
                if (question.required != false) {
                    scoreAnswer(question.id) != null
                } else {
                    scoreAnswer(question.id) != null || question.id in skippedOptionalQuestionIds
                }
            }
            // A skip never satisfies a substitution question, and a stored selection with no pairs
            // counts as unanswered.
            MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION -> {
                val selection = substitutionAnswer(question.id)
                selection != null && selection.pairs.isNotEmpty()
            }
            // These types can never be answered, so any such question stays open.
            MatchdayWorkflowQuestionType.UNSUPPORTED,
            MatchdayWorkflowQuestionType.NOT_IMPLEMENTED -> false
        }
    }

    /**
     * Reports membership only; it does not check whether the question is optional.
     */
    fun wasSkipped(questionId: String): Boolean = questionId in skippedOptionalQuestionIds
}
