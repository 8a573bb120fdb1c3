/*
 * Runs a matchday action as a series of questions held in a MatchdayWorkflowSession. createSession
 * starts a session, and the commit and skip methods return the session produced by its with*
 * builders with the answers updated. phase then decides whether to show a question, the preview or
 * an error. Questions are walked in the order from
 * MatchdayWorkflowQuestionSupport.implementedQuestions, so the first unanswered one is asked next.
 * For actions that change the score, a pending score is kept in the session and mirrored live into
 * MatchdayMatchStateStore; syncGoalScoreTransaction rolls that live change back when the answers
 * stop changing the score.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore

object MatchdayWorkflowEngine {

    /**
     * The transaction records the match id, the action id and the teamline fingerprint for this
     * run of the action.
     */
    fun createSession(
        action: MatchdayAction,
        matchId: String = "",
        teamlineFingerprint: String = ""
    ): MatchdayWorkflowSession {
        return MatchdayWorkflowSession(
            actionId = action.id,
            action = action,
            transaction = MatchdayWorkflowTransaction(
                matchId = matchId,
                actionId = action.id,
                teamlineFingerprint = teamlineFingerprint
            )
        )
    }

    /**
     * True only when at least one of the action's questions is implemented, meaning the workflow
     * has something it can ask.
     */
    fun hasSupportedQuestions(action: MatchdayAction): Boolean =
        MatchdayWorkflowQuestionSupport.implementedQuestions(action).isNotEmpty()

    /**
     * A question under review comes first, then the first unanswered implemented question; once
     * all are answered the preview is ready.
     */
    fun phase(session: MatchdayWorkflowSession): MatchdayWorkflowPhase {
        val implementedQuestions = MatchdayWorkflowQuestionSupport.implementedQuestions(session.action)
        // Handles an action that has questions but none that this workflow can ask.
        if (implementedQuestions.isEmpty() && session.action.questions.isNotEmpty()) {
            val allSupported = MatchdayWorkflowQuestionSupport.supportedQuestions(session.action)
            if (allSupported.isEmpty()) {
                return MatchdayWorkflowPhase.Error("This action has no supported questions.")
            }
            val anyImplemented = allSupported.any { question ->
                val type = MatchdayWorkflowQuestionSupport.resolveType(question)
                MatchdayWorkflowQuestionSupport.isImplemented(type)
            }
            return if (anyImplemented) {
                MatchdayWorkflowPhase.Error("This action has no supported questions.")
            } else {
                MatchdayWorkflowPhase.PreviewReady
            }
        }

        // The review id is set by backFromPreview, so the reviewed question is shown even though
        // it is already answered. An id that is not among the implemented questions gives an
        // error.
        val reviewingId = session.reviewingQuestionId
        if (reviewingId != null) {
            val question = implementedQuestions.firstOrNull { it.id == reviewingId }
            if (question != null) {
                return questionPhase(question)
            }
            return MatchdayWorkflowPhase.Error("Question could not be restored.")
        }

        val next = nextUnansweredQuestion(session.action, session.answers)
        if (next != null) {
            return questionPhase(next)
        }

        return MatchdayWorkflowPhase.PreviewReady
    }

    /**
     * Returns null only when every implemented question passes answers.isAnswered.
     */
    fun nextUnansweredQuestion(action: MatchdayAction, answers: MatchdayWorkflowAnswers): MatchdayQuestion? {
        for (question in MatchdayWorkflowQuestionSupport.implementedQuestions(action)) {
            if (!answers.isAnswered(question)) return question
        }
        return null
    }

    fun lastSupportedQuestion(action: MatchdayAction): MatchdayQuestion? =
        MatchdayWorkflowQuestionSupport.implementedQuestions(action).lastOrNull()

    fun commitTeamAnswer(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion,
        selection: MatchdayTeamSelection
    ): MatchdayWorkflowSession {
        // The old team answer is read before it is overwritten so the two sides can be compared.
        val previous = session.answers.teamAnswer(question.id)
        var answers = session.answers.withTeamAnswer(question, selection)
        var updated = session
        // Changing side clears the player, substitution, choice and score answers and resets the
        // substitution workflow, so later questions are asked again. If HOME was chosen and AWAY
        // is picked, all of these are cleared. Picking HOME again, or answering for the first time
        // (previous is null), keeps them.
        if (previous != null && previous.side != selection.side) {
            answers = answers
                .withoutPlayerAnswers(session.action)
                .withoutSubstitutionAnswers(session.action)
                .withoutChoiceAnswers(session.action)
                .withoutScoreAnswers(session.action)
            updated = updated.withSubstitutionWorkflow(null)
        }
        return updated.withAnswers(answers)
    }

    fun commitPlayerAnswer(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion,
        selected: MatchdaySelectedPlayer
    ): MatchdayWorkflowSession =
        session.withAnswers(session.answers.withPlayerSelection(question, selected))

    /**
     * Records the question id as a skipped optional answer instead of storing a player.
     */
    fun skipPlayerQuestion(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion
    ): MatchdayWorkflowSession =
        session.withAnswers(session.answers.withSkippedOptional(question.id))

    fun commitChoiceAnswer(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion,
        selection: MatchdayChoiceSelection
    ): MatchdayWorkflowSession =
        session.withAnswers(session.answers.withChoiceAnswer(question, selection))

    /**
     * Same skip marker as skipPlayerQuestion, here used for a choice question.
     */
    fun skipChoiceQuestion(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion
    ): MatchdayWorkflowSession =
        session.withAnswers(session.answers.withSkippedOptional(question.id))

    fun commitScoreAnswer(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion,
        value: Int
    ): MatchdayWorkflowSession =
        session.withAnswers(session.answers.withScoreAnswer(question, value))

    /**
     * Keeps the live in-memory score in step with the score the current answers would produce.
     */
    fun syncGoalScoreTransaction(
        session: MatchdayWorkflowSession,
        matchStateStore: MatchdayMatchStateStore
    ): MatchdayWorkflowSession {
        // Once the score is committed, or the workflow is completed or cancelled, the live score
        // is left alone.
        if (session.scoreCommitted || session.lifecycle == MatchdayWorkflowLifecycle.COMPLETED ||
            session.lifecycle == MatchdayWorkflowLifecycle.CANCELLED
        ) {
            return session
        }
        // The first sync takes the store's score as the baseline, and later syncs reuse the stored
        // before value. For example, with 1-0 before, a goal answer applies 2-0. A second call
        // still starts from 1-0, not the 2-0 already applied, so the goal is not counted twice.
        val before = session.pendingScore?.before ?: matchStateStore.currentScore()
        val pending = MatchdayScoreEffectSupport.pendingFor(session.action, session.answers, before)
        // When the answers no longer change the score, a temporarily applied score is rolled back
        // to its before value and the pending state is cleared.
        if (pending == null || !pending.mutates) {
            if (session.scoreTemporarilyApplied) {
                session.pendingScore?.let { matchStateStore.applyLiveScoreInMemory(it.before) }
            }
            return session.withPendingScore(null).withScoreTemporarilyApplied(false)
        }
        // The store is written only when its score differs from the target.
        if (matchStateStore.currentScore() != pending.after) {
            matchStateStore.applyLiveScoreInMemory(pending.after)
        }
        return session.withPendingScore(pending).withScoreTemporarilyApplied(true)
    }

    /**
     * The preferred overload, which simply delegates to syncGoalScoreTransaction so the pending
     * score is also applied live.
     */
    fun ensurePendingScore(
        session: MatchdayWorkflowSession,
        matchStateStore: MatchdayMatchStateStore
    ): MatchdayWorkflowSession = syncGoalScoreTransaction(session, matchStateStore)

    @Deprecated(
        "Use ensurePendingScore(session, matchStateStore) so temporary goals apply live",
        ReplaceWith("ensurePendingScore(session, matchStateStore)")
    )
    /**
     * Computes the pending score without touching the store. If a pending score already exists,
     * its original before value is reused, and the result may replace it with null. On a first
     * call whose answers have no score effect, the session is returned unchanged.
     */
    fun ensurePendingScore(
        session: MatchdayWorkflowSession,
        committed: MatchdayScoreState
    ): MatchdayWorkflowSession {
        val existing = session.pendingScore
        if (existing != null) {
            val pending = MatchdayScoreEffectSupport.pendingFor(session.action, session.answers, existing.before)
            return session.withPendingScore(pending)
        }
        val pending = MatchdayScoreEffectSupport.pendingFor(session.action, session.answers, committed)
        return if (pending == null) session else session.withPendingScore(pending)
    }

    /**
     * Turns the substitution workflow's pending pairs into this question's answer. With no
     * workflow, or no pairs, nothing is recorded.
     */
    fun continueSubstitutionToPreview(
        session: MatchdayWorkflowSession,
        question: MatchdayQuestion
    ): MatchdayWorkflowSession {
        val wf = session.substitutionWorkflow
        if (wf == null || wf.pendingPairs.isEmpty()) return session
        val selection = MatchdaySubstitutionWorkflowSupport.toSelection(wf)
        return session.withAnswers(session.answers.withSubstitutionAnswer(question, selection))
    }

    /**
     * Reopens the last implemented question for review. A substitution answer there is cleared so
     * it must be confirmed again through continueSubstitutionToPreview. The session then passes
     * through MatchdayEventCompletion.markEditing.
     */
    fun backFromPreview(session: MatchdayWorkflowSession): MatchdayWorkflowSession {
        val last = lastSupportedQuestion(session.action) ?: return session
        var updated = session.withReviewingQuestion(last.id)
        if (MatchdayWorkflowQuestionSupport.resolveType(last) == MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION) {
            updated = updated.withAnswers(updated.answers.clearSubstitutionAnswer(last.id))
        }
        return MatchdayEventCompletion.markEditing(updated)
    }

    /**
     * Builds one "label: value" line per answered implemented question, in question order. A null
     * or blank label falls back to the question id, so an answered team question labelled "Team"
     * gives "Team: " followed by the team's displayName. Unanswered questions and other types add
     * nothing.
     */
    fun answerSummary(session: MatchdayWorkflowSession): List<String> {
        val lines = mutableListOf<String>()
        for (question in MatchdayWorkflowQuestionSupport.implementedQuestions(session.action)) {
            val type = MatchdayWorkflowQuestionSupport.resolveType(question)
            when (type) {
                MatchdayWorkflowQuestionType.TEAM_CHOICE -> {
                    val team = session.answers.teamAnswer(question.id)?.displayName
                    if (team != null) {
                        val label = question.label?.takeIf { it.isNotBlank() } ?: question.id
                        lines.add("$label: $team")
                    }
                }
                MatchdayWorkflowQuestionType.PLAYER_CHOICE -> {
                    val selected = session.answers.playerAnswer(question.id)
                    if (selected != null) {
                        val label = question.label?.takeIf { it.isNotBlank() } ?: question.id
                        lines.add("$label: $selected")
                    }
                }
                MatchdayWorkflowQuestionType.SINGLE_CHOICE -> {
                    val choice = session.answers.choiceAnswer(question.id)?.label
                    if (choice != null) {
                        val label = question.label?.takeIf { it.isNotBlank() } ?: question.id
                        lines.add("$label: $choice")
                    }
                }
                MatchdayWorkflowQuestionType.SCORE_HOME, MatchdayWorkflowQuestionType.SCORE_AWAY -> {
                    val score = session.answers.scoreAnswer(question.id)
                    if (score != null) {
                        val label = question.label?.takeIf { it.isNotBlank() } ?: question.id
                        lines.add("$label: $score")
                    }
                }
                MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION -> {
                    val fragment = session.answers.substitutionAnswer(question.id)?.fragmentText
                    if (fragment != null) {
                        val label = question.label?.takeIf { it.isNotBlank() } ?: question.id
                        lines.add("$label: $fragment")
                    }
                }
                else -> Unit
            }
        }
        return lines
    }

    /**
     * A question becomes a Question phase only if its resolved type is implemented; otherwise the
     * phase is an error carrying that type's not-implemented message.
     */
    private fun questionPhase(question: MatchdayQuestion): MatchdayWorkflowPhase {
        val type = MatchdayWorkflowQuestionSupport.resolveType(question)
        return if (MatchdayWorkflowQuestionSupport.isImplemented(type)) {
            MatchdayWorkflowPhase.Question(question)
        } else {
            MatchdayWorkflowPhase.Error(MatchdayWorkflowQuestionSupport.notImplementedMessage(type))
        }
    }
}
