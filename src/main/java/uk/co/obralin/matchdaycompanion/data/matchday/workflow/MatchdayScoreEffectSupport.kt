/*
 * Turns a workflow action and its answers into a proposed score change. resolveEffect lets the
 * first answered single-choice option with a non-blank effect override the action's own effect
 * string. pendingFor maps that effect either to a one-goal bump of the snapshot or to a score
 * built from the score-answer questions. effectiveScore then picks the pending "after" state or
 * falls back to the committed one. The object holds no state, so calls need no order.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion

object MatchdayScoreEffectSupport {

    fun resolveEffect(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayScoreEffect {
        // A chosen option with its own score effect overrides the action's effect.
        val refinedEffect = MatchdayWorkflowQuestionSupport.supportedQuestions(action)
            .firstNotNullOfOrNull { question: MatchdayQuestion ->
                if (MatchdayWorkflowQuestionSupport.resolveType(question) !=
                    MatchdayWorkflowQuestionType.SINGLE_CHOICE
                ) {
                    // Only single-choice questions can refine the effect, so every other type is
                    // skipped.
                    return@firstNotNullOfOrNull null
                }
                // An unanswered question gives null, so the search moves on to the next question.
                val optionId = answers.choiceAnswer(question.id)?.optionId
                    ?: return@firstNotNullOfOrNull null
                // A missing option or a blank option effect falls through to later questions or
                // the action's effect, but any other non-blank text wins even when parseEffect
                // reads it as NONE.
                question.choiceOptions.find { it.id == optionId }
                    ?.scoreEffect
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::parseEffect)
            }

        return refinedEffect ?: parseEffect(action.scoreEffect)
    }

    fun parseEffect(raw: String?): MatchdayScoreEffect {
        // Case and surrounding whitespace are ignored, so " IncrementHome " gives INCREMENT_HOME,
        // while null, blank or unknown text gives NONE.
        return when (raw?.trim()?.lowercase()) {
            "usematchstate" -> MatchdayScoreEffect.USE_MATCH_STATE
            "incrementhome" -> MatchdayScoreEffect.INCREMENT_HOME
            "incrementaway" -> MatchdayScoreEffect.INCREMENT_AWAY
            else -> MatchdayScoreEffect.NONE
        }
    }

    fun pendingFor(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
        snapshot: MatchdayScoreState,
    ): MatchdayPendingScore? {
        // For INCREMENT_HOME with a 1-0 snapshot, the pending score is 1-0 before and 2-0 after.
        return when (resolveEffect(action, answers)) {
            MatchdayScoreEffect.INCREMENT_HOME ->
                MatchdayPendingScore(snapshot, snapshot.incrementHome())
            MatchdayScoreEffect.INCREMENT_AWAY ->
                MatchdayPendingScore(snapshot, snapshot.incrementAway())
            // USE_MATCH_STATE and NONE share this path, so in both cases the score answers decide.
            MatchdayScoreEffect.USE_MATCH_STATE,
            MatchdayScoreEffect.NONE,
            -> pendingFromScoreAnswers(action, answers, snapshot)
        }
    }

    fun isIncrementEffect(action: MatchdayAction, answers: MatchdayWorkflowAnswers): Boolean {
        return when (resolveEffect(action, answers)) {
            MatchdayScoreEffect.INCREMENT_HOME,
            MatchdayScoreEffect.INCREMENT_AWAY,
            -> true
            else -> false
        }
    }

    fun effectiveScore(
        pending: MatchdayPendingScore?,
        committed: MatchdayScoreState,
    ): MatchdayScoreState = pending?.after ?: committed

    private fun pendingFromScoreAnswers(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
        committed: MatchdayScoreState,
    ): MatchdayPendingScore? {
        val scoreQuestions = MatchdayWorkflowQuestionSupport.implementedQuestions(action)
            .filter { question ->
                when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
                    MatchdayWorkflowQuestionType.SCORE_HOME,
                    MatchdayWorkflowQuestionType.SCORE_AWAY,
                    -> true
                    else -> false
                }
            }

        // An action without score questions proposes no change.
        if (scoreQuestions.isEmpty()) {
            return null
        }

        val allScoreAnswered = scoreQuestions.all { question ->
            answers.isAnswered(question)
        }
        // If any score question is still unanswered, no partial score is proposed.
        if (!allScoreAnswered) {
            return null
        }

        // Starting from the committed score keeps a side without an answer unchanged: committed
        // 2-1 with only a home answer of 3 gives 3-1.
        var home = committed.homeScore
        var away = committed.awayScore
        var hasScoreAnswer = false
        scoreQuestions.forEach { question ->
            val value = answers.scoreAnswer(question.id) ?: return@forEach
            hasScoreAnswer = true
            when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
                MatchdayWorkflowQuestionType.SCORE_HOME -> home = value
                MatchdayWorkflowQuestionType.SCORE_AWAY -> away = value
                else -> Unit
            }
        }

        // If no question gave a numeric answer, nothing is proposed.
        if (!hasScoreAnswer) {
            return null
        }

        val after = MatchdayScoreState(homeScore = home, awayScore = away)
        // An unchanged score returns null rather than a pending pair with the same before and
        // after.
        if (after == committed) {
            return null
        }

        return MatchdayPendingScore(committed, after)
    }
}
