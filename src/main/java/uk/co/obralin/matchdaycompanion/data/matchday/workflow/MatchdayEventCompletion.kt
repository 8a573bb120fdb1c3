/*
 * Completes or cancels one matchday workflow transaction against the live match state. Completion
 * runs through stages in order. First come cheap rejections that return Ignored. Then the
 * transaction id is claimed, and match and teamline checks cancel it for good. Score and roster
 * checks send the session back for editing. Last, one store call writes the score and
 * substitutions. Two shared synchronized collections hold state across all calls: the ids whose
 * completion is running, and a bounded record of ids already completed or cancelled, so repeated
 * or late callbacks are ignored.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import java.util.Collections
import uk.co.obralin.matchdaycompanion.data.matchday.roster.CommittedSubstitutionPair
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamlineFingerprint
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline

/**
 * A singleton, so the in-flight set and settled map are shared by every caller in the process,
 * whatever session object each one holds.
 */
object MatchdayEventCompletion {
    /**
     * Ids whose completion is running right now; add returning false is what turns away a second
     * caller that arrives while the first is still inside the try block.
     */
    private val inFlightTransactionIds = Collections.synchronizedSet(mutableSetOf<String>())

    // Keeps only the 64 most recently used settled transactions.
    private val settledTransactions =
        Collections.synchronizedMap(
            object : LinkedHashMap<String, MatchdayWorkflowLifecycle>(64, 0.75f, true) {
                // The map is access-ordered (third constructor argument true), so each lookup
                // refreshes an id; inserting a 65th entry drops the least recently touched one,
                // after which a late callback for that id is checked only against the session.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MatchdayWorkflowLifecycle>): Boolean =
                    size > 64
            },
        )

    /**
     * Returns Ignored when nothing should change, Failed with the session to show next, or Success
     * with the COMPLETED session; only Success and the two cancelling failures record the id as
     * settled.
     */
    fun completeCurrentEvent(
        transactionId: String,
        session: MatchdayWorkflowSession,
        matchId: String,
        teamline: MatchTeamline,
        matchStateStore: MatchdayMatchStateStore,
    ): Result {
        // Checked before the session so that an id already cancelled through cancelEvent is
        // ignored even when the caller passes an older session copy still in EDITING.
        when (settledTransactions[transactionId]) {
            null -> Unit
            MatchdayWorkflowLifecycle.COMPLETED -> return Result.Ignored("Transaction already completed")
            MatchdayWorkflowLifecycle.CANCELLED -> return Result.Ignored("Transaction cancelled")
            else -> return Result.Ignored("Transaction already settled")
        }

        // A callback carrying an id other than the session's current transaction belongs to an
        // earlier transaction.
        if (session.transaction.id != transactionId) {
            return Result.Ignored("Stale transaction callback")
        }

        when (session.lifecycle) {
            MatchdayWorkflowLifecycle.COMPLETED ->
                return Result.Ignored("Transaction already completed")

            MatchdayWorkflowLifecycle.CANCELLED ->
                return Result.Ignored("Transaction cancelled")

            MatchdayWorkflowLifecycle.COMPLETING ->
                return Result.Ignored("Completion already in progress")

            // Completion is allowed straight from EDITING; passing through PREVIEWING first is not
            // required.
            MatchdayWorkflowLifecycle.EDITING,
            MatchdayWorkflowLifecycle.PREVIEWING,
            -> Unit
        }

        if (!inFlightTransactionIds.add(transactionId)) {
            return Result.Ignored("Completion already in progress")
        }

        try {
            // Another call may have settled this id between the check above and the claim.
            if (transactionId in settledTransactions) return Result.Ignored("Transaction already settled")
            // A match change cancels and settles the id without touching the store, so no retry
            // with this id is possible.
            if (session.transaction.matchId != matchId) {
                val cancelled = session.withLifecycle(MatchdayWorkflowLifecycle.CANCELLED)
                markSettled(transactionId, MatchdayWorkflowLifecycle.CANCELLED)
                return Result.Failed(
                    message = "Active match changed. This update was cancelled.",
                    session = cancelled,
                )
            }
            if (session.transaction.teamlineFingerprint != MatchdayTeamlineFingerprint.of(teamline)) {
                // The store is resynced to the teamline passed in before cancelling, so the next
                // transaction starts from the current lineup.
                matchStateStore.syncForMatch(matchId, teamline)
                val cancelled = session.withLifecycle(MatchdayWorkflowLifecycle.CANCELLED)
                markSettled(transactionId, MatchdayWorkflowLifecycle.CANCELLED)
                return Result.Failed(
                    message = "Teamline changed. This update was cancelled.",
                    session = cancelled,
                )
            }

            // COMPLETING exists only in this local copy; every failure below returns a session
            // moved to EDITING or PREVIEWING instead.
            val committing = session.withLifecycle(MatchdayWorkflowLifecycle.COMPLETING)
            val substitutionSelection = selectionToCommit(committing)
            val pendingScore = committing.pendingScore

            if (pendingScore != null && !committing.scoreCommitted) {
                val currentScore = matchStateStore.currentScore()
                // Either side of the pending change is accepted, since the score may already have
                // been applied temporarily; with before 1-0 and after 2-0, a store at 1-0 or 2-0
                // passes but 1-1 fails.
                if (currentScore != pendingScore.after && currentScore != pendingScore.before) {
                    // Not settled, so the same transaction id can be completed again after the
                    // user edits.
                    val failed = committing.withLifecycle(MatchdayWorkflowLifecycle.EDITING)
                    return Result.Failed(
                        message = "Score changed while this update was open. Please start again.",
                        session = failed,
                    )
                }
            }
            if (substitutionSelection != null) {
                val subError =
                    validateSubstitutionCommit(
                        selection = substitutionSelection,
                        matchId = matchId,
                        teamline = teamline,
                        matchStateStore = matchStateStore,
                        alreadyCommitted = committing.substitutionsCommitted,
                    )
                if (subError != null) {
                    val failed = committing.withLifecycle(MatchdayWorkflowLifecycle.EDITING)
                    return Result.Failed(subError, failed)
                }
            }

            // A pending score that does not mutate is never written, but the event still
            // completes.
            val commitScore =
                pendingScore != null &&
                    pendingScore.mutates &&
                    !committing.scoreCommitted
            val commitSubs =
                substitutionSelection != null &&
                    substitutionSelection.pairs.isNotEmpty() &&
                    !committing.substitutionsCommitted

            var updatedSession = committing
            // When there is nothing to write, the store is not called, and the session still moves
            // to COMPLETED below.
            if (commitScore || commitSubs) {
                val committed =
                    matchStateStore.commitEventStateAtomic(
                        score = if (commitScore) pendingScore!!.after else null,
                        substitution =
                            if (commitSubs) {
                                // The plain slot pairs and the labeled pairs with display names
                                // are built from the same list, so they stay in the same order.
                                substitutionSelection!!.side to
                                    substitutionSelection.pairs.map { it.playerOffSlot to it.playerOnSlot }
                            } else {
                                null
                            },
                        labeledPairs =
                            if (commitSubs) {
                                substitutionSelection!!.pairs.map { pair ->
                                    CommittedSubstitutionPair(
                                        offSlotId = pair.playerOffSlot,
                                        onSlotId = pair.playerOnSlot,
                                        offDisplayName = pair.playerOffDisplayName,
                                        onDisplayName = pair.playerOnDisplayName,
                                    )
                                }
                            } else {
                                emptyList()
                            },
                    )
                // A store failure returns the session to PREVIEWING, using the exception message
                // or a fallback, and leaves the id unsettled so it can be retried.
                if (committed.isFailure) {
                    val failed =
                        updatedSession.withLifecycle(MatchdayWorkflowLifecycle.PREVIEWING)
                    return Result.Failed(
                        message =
                            committed.exceptionOrNull()?.message ?: "Could not save Matchday state.",
                        session = failed,
                    )
                }
                // These flags make later passes skip recommitting and make
                // validateSubstitutionCommit return early.
                if (commitSubs) {
                    updatedSession = updatedSession.withSubstitutionsCommitted(true)
                }
                if (commitScore) {
                    updatedSession =
                        updatedSession
                            .withScoreTemporarilyApplied(true)
                            .withScoreCommitted(true)
                }
            }

            updatedSession = updatedSession.withLifecycle(MatchdayWorkflowLifecycle.COMPLETED)
            // The action is marked done before the id is recorded as settled.
            matchStateStore.markActionCompleted(session.actionId)
            markSettled(transactionId, MatchdayWorkflowLifecycle.COMPLETED)
            return Result.Success(updatedSession)
        } finally {
            // Runs on every return and on exceptions, so a failed attempt never leaves the id
            // blocked.
            inFlightTransactionIds.remove(transactionId)
        }
    }

    /**
     * Returns COMPLETED or CANCELLED sessions unchanged; otherwise it records the id as cancelled,
     * so later completion callbacks for it are ignored, and clears the substitution workflow and
     * pending score.
     */
    fun cancelEvent(
        session: MatchdayWorkflowSession,
        matchStateStore: MatchdayMatchStateStore? = null,
    ): MatchdayWorkflowSession {
        if (
            session.lifecycle == MatchdayWorkflowLifecycle.COMPLETED ||
            session.lifecycle == MatchdayWorkflowLifecycle.CANCELLED
        ) {
            return session
        }
        val pendingScore = session.pendingScore
        // Only a score that was applied temporarily and never committed is rolled back, and only
        // in memory; without a store nothing is rolled back.
        if (
            matchStateStore != null &&
            pendingScore != null &&
            session.scoreTemporarilyApplied &&
            !session.scoreCommitted
        ) {
            matchStateStore.applyLiveScoreInMemory(pendingScore.before)
        }
        markSettled(session.transaction.id, MatchdayWorkflowLifecycle.CANCELLED)
        return session
            .withLifecycle(MatchdayWorkflowLifecycle.CANCELLED)
            .withSubstitutionWorkflow(null)
            .withPendingScore(null)
            .withScoreTemporarilyApplied(false)
    }

    /**
     * Moves only EDITING to PREVIEWING; every other lifecycle is returned as it is.
     */
    fun markPreviewing(session: MatchdayWorkflowSession): MatchdayWorkflowSession =
        if (session.lifecycle == MatchdayWorkflowLifecycle.EDITING) {
            session.withLifecycle(MatchdayWorkflowLifecycle.PREVIEWING)
        } else {
            session
        }

    /**
     * The reverse of markPreviewing: only PREVIEWING goes back to EDITING.
     */
    fun markEditing(session: MatchdayWorkflowSession): MatchdayWorkflowSession =
        if (session.lifecycle == MatchdayWorkflowLifecycle.PREVIEWING) {
            session.withLifecycle(MatchdayWorkflowLifecycle.EDITING)
        } else {
            session
        }

    /**
     * Clears both shared collections, since they otherwise persist between tests in the same
     * process.
     */
    fun resetForTests() {
        inFlightTransactionIds.clear()
        settledTransactions.clear()
    }

    private fun markSettled(transactionId: String, lifecycle: MatchdayWorkflowLifecycle) {
        settledTransactions[transactionId] = lifecycle
    }

    /**
     * Takes the first substitution answer, in the order of the action's implemented questions; if
     * that answer has no pairs, later answers are not searched and the workflow is used instead.
     */
    private fun selectionToCommit(session: MatchdayWorkflowSession): MatchdaySubstitutionSelection? {
        val fromAnswers =
            MatchdayWorkflowQuestionSupport
                .implementedQuestions(session.action)
                .asSequence()
                .mapNotNull { question -> session.answers.substitutionAnswer(question.id) }
                .firstOrNull()
        if (fromAnswers != null && fromAnswers.pairs.isNotEmpty()) return fromAnswers

        val workflow = session.substitutionWorkflow ?: return null
        // A workflow that cannot continue to preview yields no selection, so only the score, if
        // any, is committed.
        if (!workflow.canContinueToPreview) return null
        return MatchdaySubstitutionWorkflowSupport.toSelection(workflow)
    }

    private fun validateSubstitutionCommit(
        selection: MatchdaySubstitutionSelection,
        matchId: String,
        teamline: MatchTeamline,
        matchStateStore: MatchdayMatchStateStore,
        alreadyCommitted: Boolean,
    ): String? {
        // Returns null when valid, otherwise the message to show; a selection that is already
        // committed is not checked again.
        if (alreadyCommitted) return null
        val liveRoster = matchStateStore.liveRoster.value
        if (liveRoster.matchId != matchId) {
            return "Active match changed. This update was cancelled."
        }
        if (liveRoster.teamlineFingerprint != MatchdayTeamlineFingerprint.of(teamline)) {
            return "Teamline changed. This update was cancelled."
        }

        // The roster is advanced after each pair, so later pairs in the same selection are judged
        // against the lineup after the earlier swaps rather than the starting one.
        var roster = matchStateStore.currentRoster(selection.side)
        for (pair in selection.pairs) {
            if (pair.playerOffSlot !in roster.onPitchSlots) {
                return "Player going off is no longer on the pitch."
            }
            if (pair.playerOnSlot !in roster.benchSlots) {
                return "Player coming on is no longer on the bench."
            }
            if (pair.playerOnSlot in roster.substitutedOffSet) {
                return "Player coming on has already been substituted off."
            }
            // Both slots must have a non-blank name in the teamline passed in, checked for the
            // selection's side.
            if (teamline.slot(selection.side, pair.playerOffSlot).rawName.isBlank() ||
                teamline.slot(selection.side, pair.playerOnSlot).rawName.isBlank()
            ) {
                return "Substitution players are missing names."
            }
            roster = roster.applyingSubstitution(pair.playerOffSlot, pair.playerOnSlot)
        }
        return null
    }

    /**
     * Ignored carries no session, so the caller keeps the session it already had.
     */
    sealed class Result {
        data class Success(val session: MatchdayWorkflowSession) : Result()
        data class Failed(val message: String, val session: MatchdayWorkflowSession) : Result()
        data class Ignored(val reason: String) : Result()
    }
}
