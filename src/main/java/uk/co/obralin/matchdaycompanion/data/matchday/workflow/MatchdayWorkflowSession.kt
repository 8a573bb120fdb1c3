/*
 * Holds the state of one in-flight workflow as an immutable snapshot. Each with-method returns a
 * changed copy and leaves the receiver untouched, so callers must keep the returned value, for
 * example by passing it to MatchdayWorkflowSessionStore.update. The phase is not stored:
 * MatchdayWorkflowEngine derives it from the snapshot each time it is read. Score, substitution
 * and share progress are tracked as separate flags and phases on the same snapshot.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayAction

/**
 * Ephemeral state for a single in-flight workflow.
 */
data class MatchdayWorkflowSession(
    val actionId: String,
    val action: MatchdayAction,
    val transaction: MatchdayWorkflowTransaction,
    val lifecycle: MatchdayWorkflowLifecycle = MatchdayWorkflowLifecycle.EDITING,
    val answers: MatchdayWorkflowAnswers = MatchdayWorkflowAnswers(),
    val selectedOutputIndex: Int = 0,
    val editedOutput: String? = null,
    val isLocked: Boolean = false,
    val isActive: Boolean = true,
    val reviewingQuestionId: String? = null,
    val substitutionWorkflow: MatchdaySubstitutionWorkflowState? = null,
    val substitutionsCommitted: Boolean = false,
    val sharePhase: MatchdaySharePhase = MatchdaySharePhase.IDLE,
    val resolvedPresentation: MatchdayResolvedPresentation? = null,
    val pendingScore: MatchdayPendingScore? = null,
    val scoreTemporarilyApplied: Boolean = false,
    val scoreCommitted: Boolean = false
) {
    /**
     * Recomputed on every access, so it always matches the other fields and can never fall out of
     * step after a copy.
     */
    val phase: MatchdayWorkflowPhase get() = MatchdayWorkflowEngine.phase(this)

    /** Changed answers reset the selected output and the resolved presentation. */
    fun withAnswers(answers: MatchdayWorkflowAnswers): MatchdayWorkflowSession =
        copy(
            answers = answers,
            selectedOutputIndex = if (answers != this.answers) 0 else selectedOutputIndex,
            reviewingQuestionId = null,
            resolvedPresentation = if (answers != this.answers) null else resolvedPresentation
        )

    /**
     * withAnswers always clears this field, even when the answers are unchanged, so set the
     * reviewed question after any answer update, not before.
     */
    fun withReviewingQuestion(questionId: String?): MatchdayWorkflowSession =
        copy(reviewingQuestionId = questionId)

    /**
     * The index is stored as given, with no range check against the available outputs.
     */
    fun withSelectedOutputIndex(index: Int): MatchdayWorkflowSession =
        copy(selectedOutputIndex = index)

    fun withSubstitutionWorkflow(state: MatchdaySubstitutionWorkflowState?): MatchdayWorkflowSession =
        copy(substitutionWorkflow = state)

    fun withSubstitutionsCommitted(committed: Boolean): MatchdayWorkflowSession =
        copy(substitutionsCommitted = committed)

    fun withLifecycle(lifecycle: MatchdayWorkflowLifecycle): MatchdayWorkflowSession =
        copy(lifecycle = lifecycle)

    fun withSharePhase(sharePhase: MatchdaySharePhase): MatchdayWorkflowSession =
        copy(sharePhase = sharePhase)

    fun withResolvedPresentation(presentation: MatchdayResolvedPresentation?): MatchdayWorkflowSession =
        copy(resolvedPresentation = presentation)

    /**
     * When there is no resolved presentation, the text is dropped and the same instance is
     * returned, so the edit is lost unless a presentation was set first.
     */
    fun withPresentationText(text: String): MatchdayWorkflowSession =
        resolvedPresentation?.let { copy(resolvedPresentation = it.copy(text = text)) } ?: this

    fun withPendingScore(pending: MatchdayPendingScore?): MatchdayWorkflowSession =
        copy(pendingScore = pending)

    fun withScoreTemporarilyApplied(applied: Boolean): MatchdayWorkflowSession =
        copy(scoreTemporarilyApplied = applied)

    fun withScoreCommitted(committed: Boolean): MatchdayWorkflowSession =
        copy(scoreCommitted = committed)

    /**
     * True only while previewing or editing and no share is being prepared, so a second share
     * cannot start during preparation.
     */
    fun canShare(): Boolean =
        (lifecycle == MatchdayWorkflowLifecycle.PREVIEWING || lifecycle == MatchdayWorkflowLifecycle.EDITING) &&
            sharePhase != MatchdaySharePhase.PREPARING &&
            lifecycle != MatchdayWorkflowLifecycle.COMPLETED &&
            lifecycle != MatchdayWorkflowLifecycle.CANCELLED

    /**
     * Kept as an alias so older callers get the same answer as canShare.
     */
    @Deprecated("Use canShare(); Confirm was replaced by Share Update")
    fun canConfirm(): Boolean = canShare()
}
