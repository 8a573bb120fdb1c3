/*
 * Keeps the active match's live roster, scoreline, substitution history and completed action ids
 * in StateFlows and mirrors them into one JSON file. Most edits first build the next state, write
 * it with persistSnapshot, and copy it into the flows through applyInMemory only after the write
 * succeeds. applyInMemory also publishes a combined MatchdayCommittedSessionState with a rising
 * revision. syncForMatch ties the store to a match: it restores the file for that match, or
 * rebuilds the roster from the teamline while keeping the score. Until a non-blank matchId is set,
 * edits change memory but are not written. A process-wide instance is available through shared.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.roster

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreState
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreValidation.MAX_SCORE

/**
 * File-backed live match roster, scoreline and completed actions for the active match.
 */
class MatchdayMatchStateStore(
    context: Context,
    private val overrideFile: File? = null,
) {
    private val appContext = context.applicationContext
    /**
     * A blank matchId stands for no active match. persistSnapshot skips writing while it is blank,
     * so a setScores call made before syncForMatch succeeds but lives only in memory.
     */
    private val _liveRoster = MutableStateFlow(MatchdayLiveRoster(matchId = ""))
    val liveRoster: StateFlow<MatchdayLiveRoster> = _liveRoster.asStateFlow()
    private val _homeScore = MutableStateFlow(0)
    val homeScore: StateFlow<Int> = _homeScore.asStateFlow()
    private val _awayScore = MutableStateFlow(0)
    val awayScore: StateFlow<Int> = _awayScore.asStateFlow()
    private val _completedActionIds = MutableStateFlow<Set<String>>(emptySet())
    val completedActionIds: StateFlow<Set<String>> = _completedActionIds.asStateFlow()
    /**
     * Incremented on every publishState call, so each published state carries a larger revision
     * than the one before, even when nothing in it changed.
     */
    private val revision = AtomicLong(0L)
    private val _state = MutableStateFlow(MatchdayCommittedSessionState())
    val state: StateFlow<MatchdayCommittedSessionState> = _state.asStateFlow()

    fun currentScore(): MatchdayScoreState =
        MatchdayScoreState(_homeScore.value, _awayScore.value)

    /**
     * Chooses one of four cases. The same match with the same teamline only republishes. The same
     * match with a new teamline rebuilds the roster and keeps the score. Another match is restored
     * from the file when the file holds that match. Otherwise the match starts at 0–0 with no
     * completed actions.
     */
    fun syncForMatch(matchId: String, teamline: MatchTeamline) {
        require(matchId.isNotBlank()) { "Active match required" }
        val fingerprint = MatchdayTeamlineFingerprint.of(teamline)
        val current = _liveRoster.value
        // Nothing changes here, but publishState still bumps the revision, so observers of state
        // get a fresh emission.
        if (current.matchId == matchId && current.teamlineFingerprint == fingerprint) {
            publishState()
            return
        }
        // Same match, new teamline — roster resets, score is preserved.
        if (current.matchId == matchId && current.teamlineFingerprint != fingerprint) {
            Log.d(LOG_TAG, "Teamline changed for $matchId — resetting live roster, keeping score")
            // resetLiveRosterFromTeamline reads the current score and completed ids from the
            // flows, so those carry over while the substitution history is dropped.
            resetLiveRosterFromTeamline(matchId, teamline)
            return
        }
        // The file is read only when memory holds a different match, for example a blank matchId
        // in a fresh process. A file saved for another match, or one that fails to parse, counts
        // as no saved state.
        val persisted = readFromDisk()?.takeIf { it.matchId == matchId }
        if (persisted != null) {
            // Negative saved scores are clamped to 0, e.g. a stored -2 becomes 0; no upper bound
            // is applied on restore.
            applyInMemory(
                roster = persisted.roster,
                homeScore = persisted.homeScore.coerceAtLeast(0),
                awayScore = persisted.awayScore.coerceAtLeast(0),
                completedActionIds = persisted.completedActionIds,
            )
            // With a matching fingerprint the saved roster and its substitution history are used
            // as they stand, and nothing is written back.
            if (persisted.teamlineFingerprint == fingerprint) {
                Log.d(
                    LOG_TAG,
                    "Live roster restored matchId=$matchId score=${persisted.homeScore}-${persisted.awayScore}",
                )
                return
            }
            Log.d(LOG_TAG, "Restored scores for $matchId; rebuilding roster after teamline change");
            // The scores and completed ids were applied at the step above, so the rebuilt roster
            // is written together with the restored score.
            resetLiveRosterFromTeamline(matchId, teamline)
            return
        }
        // No saved state for this match — start at 0–0.
        applyInMemory(
            roster = MatchdayLiveRoster(matchId = ""),
            homeScore = 0,
            awayScore = 0,
            completedActionIds = emptySet(),
        )
        // The in-memory values were zeroed first because the rebuild takes its score and completed
        // ids from the flows.
        resetLiveRosterFromTeamline(matchId, teamline)
    }

    fun currentRoster(side: TeamlineSide): MatchdayTeamRosterState =
        _liveRoster.value.roster(side)

    /**
     * Returns null when no substitution has been committed, or after every one has been rolled
     * back.
     */
    fun latestSubstitutionEvent(): CommittedSubstitutionEvent? =
        _liveRoster.value.substitutionHistory.lastOrNull()

    fun applySubstitution(side: TeamlineSide, playerOffSlot: Int, playerOnSlot: Int) {
        // A failed write surfaces here as a thrown exception, not a Result, and the in-memory
        // roster stays unchanged.
        applySubstitutionsAtomic(side, listOf(playerOffSlot to playerOnSlot)).getOrThrow()
    }

    fun applySubstitutions(side: TeamlineSide, pairs: List<Pair<Int, Int>>) {
        applySubstitutionsAtomic(side, pairs).getOrThrow()
    }

    /**
     * An empty pairs list becomes a null substitution, so with no score this call writes nothing
     * and returns success.
     */
    fun applySubstitutionsAtomic(
        side: TeamlineSide,
        pairs: List<Pair<Int, Int>>,
        labeledPairs: List<CommittedSubstitutionPair> = emptyList(),
    ): Result<Unit> =
        commitEventStateAtomic(
            score = null,
            substitution = pairs.takeIf { it.isNotEmpty() }?.let { side to it },
            labeledPairs = labeledPairs,
        )

    /**
     * Commits a substitution and a score change in one file write, so either both reach memory or
     * neither does. A null score keeps the current score, e.g. null with a current 2-1 writes 2-1.
     */
    fun commitEventStateAtomic(
        score: MatchdayScoreState?,
        substitution: Pair<TeamlineSide, List<Pair<Int, Int>>>?,
        labeledPairs: List<CommittedSubstitutionPair> = emptyList(),
    ): Result<Unit> {
        var nextRoster = _liveRoster.value
        if (substitution != null && substitution.second.isNotEmpty()) {
            val (side, pairs) = substitution
            // When labeledPairs is given, it is what the history records (with display names); the
            // roster itself is always changed using pairs.
            val labels = if (labeledPairs.isNotEmpty()) labeledPairs else pairs.map { (off, on) ->
                CommittedSubstitutionPair(off, on)
            }
            val roster = nextRoster.roster(side).applyingSubstitutions(pairs)
            // Each commit appends one event with a random id and the wall-clock time, which
            // rollbackLastSubstitution later reads back.
            nextRoster = nextRoster.withRoster(side, roster).withHistory(
                nextRoster.substitutionHistory + CommittedSubstitutionEvent(
                    id = newSubstitutionId(),
                    committedAt = System.currentTimeMillis(),
                    side = side,
                    pairs = labels,
                ),
            )
        }
        val nextHomeScore = score?.homeScore ?: _homeScore.value
        val nextAwayScore = score?.awayScore ?: _awayScore.value
        // With neither a non-empty substitution nor a score there is nothing to commit: no write,
        // no publish, and success is returned.
        if ((substitution != null && substitution.second.isNotEmpty()) || score != null) {
            return persistSnapshot(
                roster = nextRoster,
                homeScore = nextHomeScore,
                awayScore = nextAwayScore,
                completedActionIds = _completedActionIds.value,
            ).onSuccess {
                // Runs only after the write succeeded; on failure the flows keep their old values
                // and the failure is returned to the caller.
                applyInMemory(
                    roster = nextRoster,
                    homeScore = nextHomeScore,
                    awayScore = nextAwayScore,
                    completedActionIds = _completedActionIds.value,
                )
                // Logged after applyInMemory, so the revision shown is the newly published one.
                Log.d(
                    LOG_TAG,
                    "Event state committed score=$nextHomeScore-$nextAwayScore subs=${substitution?.second?.size ?: 0} rev=${_state.value.revision}",
                )
            }
        }
        return Result.success(Unit)
    }

    fun markActionCompleted(actionId: String): Result<Unit> {
        // Blank ids are ignored. Adding an id already in the set leaves the set equal, so the next
        // check skips the write.
        if (actionId.isBlank()) return Result.success(Unit)
        val nextCompletedActionIds = _completedActionIds.value + actionId
        if (nextCompletedActionIds == _completedActionIds.value) return Result.success(Unit)
        return persistSnapshot(
            roster = _liveRoster.value,
            homeScore = _homeScore.value,
            awayScore = _awayScore.value,
            completedActionIds = nextCompletedActionIds,
        ).onSuccess {
            // Only the completed-id flow changes here, so the code sets it directly and
            // republishes, rather than going through applyInMemory.
            _completedActionIds.value = nextCompletedActionIds
            publishState()
        }
    }

    /**
     * Undoes only the newest history event. It fails without changing anything when the history is
     * empty or the roster no longer matches that event.
     */
    fun rollbackLastSubstitution(): Result<CommittedSubstitutionEvent> {
        var roster = _liveRoster.value
        val last = roster.substitutionHistory.lastOrNull()
        if (last == null) {
            return Result.failure(IllegalStateException("No completed substitution to undo."))
        }
        val teamRoster = roster.roster(last.side)
        // The slots to reverse come from the recorded event, not from the caller.
        val pairs = last.pairs.map { it.offSlotId to it.onSlotId }
        validateRollback(teamRoster, last)?.let { error ->
            return Result.failure(IllegalStateException(error))
        }
        val updatedSide = teamRoster.reversingSubstitutions(pairs)
        roster = roster.withRoster(last.side, updatedSide).withHistory(
            roster.substitutionHistory.dropLast(1),
        )
        val nextHome = _homeScore.value
        val nextAway = _awayScore.value
        // On success the removed event is returned. A failed write leaves both the roster and the
        // history as they were.
        return persistSnapshot(roster, nextHome, nextAway, _completedActionIds.value).map {
            applyInMemory(roster, nextHome, nextAway, completedActionIds = _completedActionIds.value)
            last
        }
    }

    /**
     * Zeroes memory before the rebuild so that the snapshot it writes holds 0–0 and no completed
     * actions, overwriting any saved state. The reset still applies in memory if that write fails.
     */
    fun resetSession(matchId: String, teamline: MatchTeamline) {
        applyInMemory(
            roster = MatchdayLiveRoster(matchId = matchId),
            homeScore = 0,
            awayScore = 0,
            completedActionIds = emptySet(),
        )
        resetLiveRosterFromTeamline(matchId, teamline)
        Log.d(LOG_TAG, "Matchday session reset matchId=$matchId")
    }

    fun setScores(home: Int, away: Int): Result<Unit> {
        // Both values are checked before anything is written, e.g. home -1 fails at once with no
        // write and no change in memory.
        if (home !in 0..MAX_SCORE || away !in 0..MAX_SCORE) {
            return Result.failure(IllegalArgumentException("Scores must be between 0 and 99"))
        }
        return persistSnapshot(
            roster = _liveRoster.value,
            homeScore = home,
            awayScore = away,
            completedActionIds = _completedActionIds.value,
        ).onSuccess {
            applyInMemory(
                roster = _liveRoster.value,
                homeScore = home,
                awayScore = away,
                completedActionIds = _completedActionIds.value,
            )
        }
    }

    /**
     * Updates memory only, with no file write. Scores outside 0..MAX_SCORE are dropped without an
     * error.
     */
    fun applyLiveScoreInMemory(score: MatchdayScoreState) {
        if (score.homeScore in 0..MAX_SCORE && score.awayScore in 0..MAX_SCORE) {
            applyInMemory(
                roster = _liveRoster.value,
                homeScore = score.homeScore,
                awayScore = score.awayScore,
                completedActionIds = _completedActionIds.value,
            )
        }
    }

    /**
     * The away score is resent as it is, so the range check and the write cover both values.
     */
    fun setHomeScore(score: Int): Result<Unit> = setScores(score, _awayScore.value)

    fun setAwayScore(score: Int): Result<Unit> = setScores(_homeScore.value, score)

    /**
     * The result of the delete is not checked. The blank matchId set afterwards means later edits
     * are not written until syncForMatch runs again.
     */
    fun clearPersistedFile() {
        storageFile().delete()
        applyInMemory(
            roster = MatchdayLiveRoster(matchId = ""),
            homeScore = 0,
            awayScore = 0,
            completedActionIds = emptySet(),
        )
    }

    /**
     * Returns the first mismatch message, or null when every pair can be reversed. For each pair
     * it checks three things: the player who came on is still on the pitch, the player who went
     * off is still in substitutedOffSet, and that player is listed in the bench or on-pitch slots.
     */
    private fun validateRollback(
        roster: MatchdayTeamRosterState,
        event: CommittedSubstitutionEvent,
    ): String? {
        for (pair in event.pairs) {
            if (pair.onSlotId !in roster.onPitchSlots) {
                return "Cannot undo: a substituted-on player is no longer on the pitch."
            }
            if (pair.offSlotId !in roster.substitutedOffSet) {
                return "Cannot undo: a substituted-off player is no longer marked off."
            }
            if (pair.offSlotId !in roster.benchSlots && pair.offSlotId !in roster.onPitchSlots) {
                return "Cannot undo: roster no longer matches that substitution."
            }
        }
        return null
    }

    /**
     * The four flows each emit as they are set. The combined state flow is published once, after
     * all four hold the new values.
     */
    private fun applyInMemory(
        roster: MatchdayLiveRoster,
        homeScore: Int,
        awayScore: Int,
        completedActionIds: Set<String> = _completedActionIds.value,
    ) {
        _liveRoster.value = roster
        _homeScore.value = homeScore
        _awayScore.value = awayScore
        _completedActionIds.value = completedActionIds
        publishState()
    }

    private fun publishState() {
        _state.value = MatchdayCommittedSessionState(
            matchId = _liveRoster.value.matchId,
            homeScore = _homeScore.value,
            awayScore = _awayScore.value,
            roster = _liveRoster.value,
            completedActionIds = _completedActionIds.value,
            revision = revision.incrementAndGet(),
        )
    }

    /**
     * Builds both sides fresh from the teamline with an empty history, stamped with the teamline's
     * fingerprint. Unlike other edits, it applies in memory whether or not the write succeeds; a
     * failure is only logged.
     */
    private fun resetLiveRosterFromTeamline(matchId: String, teamline: MatchTeamline) {
        val fingerprint = MatchdayTeamlineFingerprint.of(teamline)
        val roster = MatchdayLiveRoster(
            matchId = matchId,
            home = MatchdayTeamRosterState.fromTeamline(teamline, TeamlineSide.HOME),
            away = MatchdayTeamRosterState.fromTeamline(teamline, TeamlineSide.AWAY),
            teamlineFingerprint = fingerprint,
            substitutionHistory = emptyList(),
        )
        persistSnapshot(
            roster = roster,
            homeScore = _homeScore.value,
            awayScore = _awayScore.value,
            completedActionIds = _completedActionIds.value,
        ).onSuccess {
            applyInMemory(
                roster = roster,
                homeScore = _homeScore.value,
                awayScore = _awayScore.value,
                completedActionIds = _completedActionIds.value,
            )
        }.onFailure { error ->
            applyInMemory(
                roster = roster,
                homeScore = _homeScore.value,
                awayScore = _awayScore.value,
                completedActionIds = _completedActionIds.value,
            )
            Log.d(LOG_TAG, "Live roster reset persist failed: ${error.message}")
        }
    }

    /**
     * Serialises the whole session into one JSON object. Completed ids are sorted so the same set
     * always gives the same array order. Any exception thrown while building or writing is
     * returned as a failure.
     */
    private fun persistSnapshot(
        roster: MatchdayLiveRoster,
        homeScore: Int,
        awayScore: Int,
        completedActionIds: Set<String> = _completedActionIds.value,
    ): Result<Unit> {
        // Blank-match sessions are never written, yet callers still get success and apply their
        // change in memory.
        if (roster.matchId.isBlank()) return Result.success(Unit)
        return try {
            val root = JSONObject()
                .put("matchId", roster.matchId)
                .put("teamlineFingerprint", roster.teamlineFingerprint)
                .put("homeScore", homeScore)
                .put("awayScore", awayScore)
                .put("home", rosterToJson(roster.home))
                .put("away", rosterToJson(roster.away))
                .put("substitutionHistory", JSONArray().apply {
                    roster.substitutionHistory.forEach { event ->
                        put(
                            JSONObject()
                                .put("id", event.id)
                                .put("committedAt", event.committedAt)
                                .put("side", event.side.name)
                                .put("pairs", JSONArray().apply {
                                    event.pairs.forEach { pair ->
                                        put(
                                            JSONObject()
                                                .put("offSlotId", pair.offSlotId)
                                                .put("onSlotId", pair.onSlotId)
                                                .put("offDisplayName", pair.offDisplayName)
                                                .put("onDisplayName", pair.onDisplayName),
                                        )
                                    }
                                }),
                        )
                    }
                })
                .put(
                    "completedActionIds",
                    JSONArray(completedActionIds.sorted()),
                )
            val file = storageFile()
            // A file with no parent directory cannot be written, so the call fails before any I/O.
            val parent = file.parentFile
                ?: return Result.failure(IllegalStateException("Match state parent missing"))
            if (!parent.exists() && !parent.mkdirs()) {
                return Result.failure(IllegalStateException("Could not create match state directory"))
            }
            // Write to a temp file first, then rename over the target; fall back to a direct write.
            val tmp = File(parent, "${file.name}.${UUID.randomUUID()}.tmp")
            tmp.writeText(root.toString())
            // If the rename fails, the target is overwritten directly and the temp file is
            // removed.
            if (!tmp.renameTo(file)) {
                file.writeText(root.toString())
                tmp.delete()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.d(LOG_TAG, "persistSnapshot failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Returns null for a missing file or on any parse error. A missing matchId, home or away key,
     * or an unknown side name, throws and ends up as null. Other fields fall back to defaults: an
     * empty fingerprint, 0 scores, and no completed ids or history.
     */
    private fun readFromDisk(): PersistedMatchState? {
        val file = storageFile()
        if (!file.exists()) return null
        return try {
            val root = JSONObject(file.readText())
            val completedArray = root.optJSONArray("completedActionIds")
            val completed = mutableSetOf<String>()
            if (completedArray != null) {
                for (i in 0 until completedArray.length()) {
                    completed += completedArray.getString(i)
                }
            }
            PersistedMatchState(
                matchId = root.getString("matchId"),
                teamlineFingerprint = root.optString("teamlineFingerprint"),
                homeScore = root.optInt("homeScore", 0),
                awayScore = root.optInt("awayScore", 0),
                roster = MatchdayLiveRoster(
                    matchId = root.getString("matchId"),
                    home = rosterFromJson(root.getJSONObject("home")),
                    away = rosterFromJson(root.getJSONObject("away")),
                    teamlineFingerprint = root.optString("teamlineFingerprint"),
                    substitutionHistory = historyFromJson(
                        root.optJSONArray("substitutionHistory"),
                    ),
                ),
                completedActionIds = completed,
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A test file passed to the constructor takes precedence over the path under the app's files
     * directory.
     */
    private fun storageFile(): File =
        overrideFile ?: File(appContext.filesDir, RELATIVE_PATH)

    /**
     * Each side is stored as three integer arrays of slot numbers, which rosterFromJson reads back
     * under the same keys.
     */
    private fun rosterToJson(roster: MatchdayTeamRosterState): JSONObject =
        JSONObject()
            .put("onPitch", JSONArray(roster.onPitchSlots))
            .put("bench", JSONArray(roster.benchSlots))
            .put("substitutedOff", JSONArray(roster.substitutedOffSlots))

    /**
     * Missing arrays come back as empty lists rather than failing the whole read.
     */
    private fun rosterFromJson(json: JSONObject): MatchdayTeamRosterState =
        MatchdayTeamRosterState(
            onPitchSlots = intList(json.optJSONArray("onPitch")),
            benchSlots = intList(json.optJSONArray("bench")),
            substitutedOffSlots = intList(json.optJSONArray("substitutedOff")),
        )

    /**
     * A missing history array yields an empty list. An event without pairs gets an empty pairs
     * list, a missing committedAt reads as 0, and the side is parsed from the enum name that
     * persistSnapshot writes.
     */
    private fun historyFromJson(array: JSONArray?): List<CommittedSubstitutionEvent> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val pairsArray = item.optJSONArray("pairs") ?: JSONArray()
                val pairs = buildList {
                    for (pairIndex in 0 until pairsArray.length()) {
                        val pairJson = pairsArray.getJSONObject(pairIndex)
                        add(
                            CommittedSubstitutionPair(
                                offSlotId = pairJson.getInt("offSlotId"),
                                onSlotId = pairJson.getInt("onSlotId"),
                                offDisplayName = pairJson.optString("offDisplayName"),
                                onDisplayName = pairJson.optString("onDisplayName"),
                            ),
                        )
                    }
                }
                add(
                    CommittedSubstitutionEvent(
                        id = item.getString("id"),
                        committedAt = item.optLong("committedAt"),
                        side = TeamlineSide.valueOf(item.getString("side")),
                        pairs = pairs,
                    ),
                )
            }
        }
    }

    /**
     * Any non-integer element throws, which readFromDisk turns into null.
     */
    private fun intList(array: JSONArray?): List<Int> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                add(array.getInt(index))
            }
        }
    }

    /**
     * Keeps the saved fingerprint and scores apart from the roster so syncForMatch can compare the
     * fingerprint and clamp the scores before applying them.
     */
    private data class PersistedMatchState(
        val matchId: String,
        val teamlineFingerprint: String,
        val homeScore: Int,
        val awayScore: Int,
        val roster: MatchdayLiveRoster,
        val completedActionIds: Set<String> = emptySet(),
    )

    companion object {
        private const val RELATIVE_PATH = "matchday/config/matchday-match-state.json"
        private const val LOG_TAG = "CRFCMatchState"

        /**
         * Volatile, together with the synchronized recheck in shared, means at most one instance
         * is created even when threads race on first use.
         */
        @Volatile
        private var processInstance: MatchdayMatchStateStore? = null

        /**
         * Only the first caller's application context is used; contexts passed in later calls are
         * ignored.
         */
        fun shared(context: Context): MatchdayMatchStateStore =
            processInstance ?: synchronized(this) {
                processInstance
                    ?: MatchdayMatchStateStore(context.applicationContext).also {
                        processInstance = it
                    }
            }

        /**
         * Builds an instance outside the shared singleton that reads and writes only the given
         * file.
         */
        fun createForTests(
            context: Context,
            overrideFile: File,
        ): MatchdayMatchStateStore =
            MatchdayMatchStateStore(context, overrideFile = overrideFile)

        /**
         * Random UUIDs give each committed substitution event its id.
         */
        fun newSubstitutionId(): String = UUID.randomUUID().toString()

        /**
         * The next shared call then builds a new instance, which starts blank until syncForMatch
         * restores state from the file.
         */
        fun resetSharedForTests() {
            processInstance = null
        }
    }
}
