/*
 * Holds one match teamline in a StateFlow and mirrors each edit to a JSON file in app-private
 * storage, or in overrideFile when one is given. Mutators build the next teamline with
 * MatchTeamlineEditor or ParsedTeamlineApplier, then publish and write it. The simple setters go
 * through updateState, which publishes before writing. replaceSide and the Result-returning
 * methods write first and publish only after the write returns. The flow starts empty, so
 * loadForMatch must run to bring stored state back, and the companion's serialize and deserialize
 * define the file format.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamlineEditor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.ParsedTeamlineApplier
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlinePlayerSlot
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlinePlayerWrite
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineShirtValidation
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraftValidator
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeamlineDocument

/**
 * The context is used only to build the index repository that locates the private file;
 * overrideFile, when non-null, replaces that location entirely.
 */
class MatchdayTeamlineRepository(
    private val context: Context,
    private val overrideFile: File? = null,
) {
    private val indexRepository = ImportedAssetIndexRepository(context)

    /**
     * Starts with no match id, which the scope checks in the Result-returning methods treat as
     * belonging to any match.
     */
    private val _teamline = MutableStateFlow(MatchTeamline.empty())
    val teamline: StateFlow<MatchTeamline> = _teamline.asStateFlow()

    fun loadForMatch(matchId: String): MatchTeamline {
        // A stored teamline for a different match is ignored, not deleted, and an unreadable file
        // also gives null; the empty fallback is published but not written, so the old file stays
        // until the next persist.
        val fromDisk = readFromDisk()?.takeIf { it.matchId == matchId }
        val loaded = fromDisk ?: MatchTeamline.empty(matchId)
        _teamline.value = loaded
        Log.d(LOG_TAG, "Teamline loaded matchId=$matchId populated=${loaded.hasAnyPlayers()}")
        return loaded
    }

    fun current(): MatchTeamline = _teamline.value

    fun setSlot(
        side: TeamlineSide,
        slotNumber: Int,
        rawName: String,
        shirtNumber: String? = null,
    ) {
        // Through updateState the flow is updated before the file, so a write exception leaves the
        // new value published and propagates to the caller.
        updateState { current ->
            MatchTeamlineEditor.setSlot(current, side, slotNumber, rawName, shirtNumber).also {
                Log.d(LOG_TAG, "Slot updated ${side.slotKeyPrefix}$slotNumber")
            }
        }
    }

    fun clearSlot(side: TeamlineSide, slotNumber: Int) {
        updateState { current ->
            MatchTeamlineEditor.clearSlot(current, side, slotNumber).also {
                Log.d(LOG_TAG, "Slot cleared ${side.slotKeyPrefix}$slotNumber")
            }
        }
    }

    fun replaceSide(
        side: TeamlineSide,
        starters: List<TeamlinePlayerWrite>,
        substitutes: List<TeamlinePlayerWrite>,
        manager: String? = null,
        captainSlot: Int? = null,
    ) {
        // Unlike updateState, this writes before publishing, so a thrown write error leaves the
        // flow on its previous value.
        val next = MatchTeamlineEditor.replaceSide(
            teamline = _teamline.value,
            side = side,
            starters = starters,
            substitutes = substitutes,
            manager = manager,
            captainSlot = captainSlot,
        )
        persist(next)
        _teamline.value = next
        // The logged counts are capped at the slot maxima, so they can be lower than the sizes
        // passed in.
        Log.d(
            LOG_TAG,
            "Side replaced $side starters=${starters.size.coerceAtMost(TeamlinePlayerSlot.MAX_STARTERS)} " +
                "subs=${substitutes.size.coerceAtMost(TeamlinePlayerSlot.MAX_SUBSTITUTES)}",
        )
    }

    fun applyParsedTeamline(matchId: String, parsed: ParsedTeamlineDocument): Result<MatchTeamline> {
        // The document is validated before the match id is checked, so an invalid document is
        // reported even when no match is active.
        ParsedTeamlineApplier.validateForApply(parsed)?.let { error ->
            return Result.failure(IllegalArgumentException(error))
        }
        if (matchId.isBlank()) {
            return Result.failure(IllegalStateException("No active match"))
        }

        val current = _teamline.value
        // Example: a current matchId of "A" with a call for "B" fails, while a null matchId lets
        // any match through.
        if (current.matchId != null && current.matchId != matchId) {
            return Result.failure(IllegalStateException("Teamline is scoped to a different match"))
        }

        // The result is built only from matchId and the parsed document, so nothing from the
        // current teamline, on either side, carries over.
        val next = ParsedTeamlineApplier.toTeamline(matchId, parsed)

        // Write errors come back as Result.failure instead of being thrown, and the flow keeps its
        // old value because publishing comes after the write.
        return try {
            persist(next)
            _teamline.value = next
            Log.d(
                LOG_TAG,
                "Applied parsed teamline matchId=$matchId homeXI=${next.populatedStarters(TeamlineSide.HOME).size} " +
                    "awayXI=${next.populatedStarters(TeamlineSide.AWAY).size}",
            )
            Result.success(next)
        } catch (error: Exception) {
            Log.d(LOG_TAG, "Atomic apply failed: ${error.message}")
            Result.failure(error)
        }
    }

    fun clearSide(side: TeamlineSide) {
        updateState { current ->
            MatchTeamlineEditor.clearSide(current, side).also {
                Log.d(LOG_TAG, "Side cleared $side")
            }
        }
    }

    fun updateSide(matchId: String, draft: TeamlineSideDraft): Result<MatchTeamline> {
        if (matchId.isBlank()) {
            return Result.failure(IllegalStateException("No active match"))
        }

        // Shirt numbers are checked before the match scope, and the Invalid result supplies the
        // offending value and slot for the message.
        val shirtValidation = TeamlineSideDraftValidator.validateShirts(draft)
        if (shirtValidation is TeamlineShirtValidation.Invalid) {
            return Result.failure(
                IllegalArgumentException(
                    "Invalid shirt number '${shirtValidation.value}' in slot ${shirtValidation.slotNumber}",
                ),
            )
        }

        val current = _teamline.value
        if (current.matchId != null && current.matchId != matchId) {
            return Result.failure(IllegalStateException("Teamline is scoped to a different match"))
        }

        // The draft is turned into separate starter and substitute writes for the editor.
        val (starters, substitutes) = TeamlineSideDraftValidator.toWrites(draft)
        // Copying with matchId scopes a previously unscoped teamline to this match, while the
        // other side is carried over from the current state. A manager of only spaces becomes
        // null, and " Smith " is stored as "Smith".
        val nextBase = MatchTeamlineEditor.replaceSide(
            teamline = current.copy(matchId = matchId),
            side = draft.side,
            starters = starters,
            substitutes = substitutes,
            manager = draft.manager.trim().ifEmpty { null },
            captainSlot = draft.captainSlot,
        )

        return try {
            persist(nextBase)
            _teamline.value = nextBase
            Log.d(LOG_TAG, "Side updated ${draft.side} matchId=$matchId")
            Result.success(nextBase)
        } catch (error: Exception) {
            Log.d(LOG_TAG, "updateSide failed: ${error.message}")
            Result.failure(error)
        }
    }

    fun clearSideAtomic(matchId: String, side: TeamlineSide): Result<MatchTeamline> {
        if (matchId.isBlank()) {
            return Result.failure(IllegalStateException("No active match"))
        }
        val current = _teamline.value
        if (current.matchId != null && current.matchId != matchId) {
            return Result.failure(IllegalStateException("Teamline is scoped to a different match"))
        }

        // Applies the same blank-id and scope rules as updateSide, and it also scopes an unscoped
        // teamline to matchId before clearing.
        val nextBase = MatchTeamlineEditor.clearSide(
            teamline = current.copy(matchId = matchId),
            side = side,
        )

        return try {
            persist(nextBase)
            _teamline.value = nextBase
            Log.d(LOG_TAG, "Side cleared atomically $side matchId=$matchId")
            Result.success(nextBase)
        } catch (error: Exception) {
            Log.d(LOG_TAG, "clearSideAtomic failed: ${error.message}")
            Result.failure(error)
        }
    }

    fun clearAll() {
        updateState {
            MatchTeamlineEditor.clearAll(it).also {
                Log.d(LOG_TAG, "Teamline cleared all")
            }
        }
    }

    fun setManager(side: TeamlineSide, manager: String?) {
        updateState { current ->
            MatchTeamlineEditor.setManager(current, side, manager)
        }
    }

    fun setCaptain(side: TeamlineSide, slotNumber: Int?) {
        updateState { current ->
            MatchTeamlineEditor.setCaptain(current, side, slotNumber).also {
                Log.d(LOG_TAG, "Captain updated $side slot=$slotNumber")
            }
        }
    }

    /**
     * Resets the flow to an unscoped empty teamline without writing, so no file exists until the
     * next persisting call.
     */
    fun clearPersistedFile() {
        val file = teamlineFile()
        if (file.exists()) {
            file.delete()
        }
        _teamline.value = MatchTeamline.empty()
        Log.d(LOG_TAG, "Teamline persisted file deleted")
    }

    /**
     * Order here is publish then write, the reverse of the Result-returning methods.
     */
    private fun updateState(transform: (MatchTeamline) -> MatchTeamline) {
        val next = transform(_teamline.value)
        _teamline.value = next
        persist(next)
    }

    private fun persist(teamline: MatchTeamline) {
        val file = teamlineFile()
        // Creates the config directory on first use; writeText replaces the whole file on every
        // call.
        file.parentFile?.mkdirs()
        file.writeText(serialize(teamline).toString())
        Log.d(LOG_TAG, "Teamline persisted matchId=${teamline.matchId}")
    }

    private fun readFromDisk(): MatchTeamline? {
        val file = teamlineFile()
        if (!file.exists()) return null
        // Any failure to parse, such as malformed JSON, returns null, so loadForMatch falls back
        // to an empty teamline.
        return try {
            deserialize(JSONObject(file.readText()))
        } catch (error: Exception) {
            Log.d(LOG_TAG, "Teamline load failed: ${error.message}")
            null
        }
    }

    /**
     * Resolved on every call rather than cached.
     */
    private fun teamlineFile(): File = overrideFile
        ?: indexRepository.getPrivateFile(TEAMLINE_RELATIVE_PATH)

    companion object {
        private const val LOG_TAG = "CRFCTeamline"
        const val TEAMLINE_RELATIVE_PATH = "config/matchday-teamline.json"

        // Absent optional values are written as JSON null, so every key is always present;
        // deserialize reads them back as null.
        internal fun serialize(teamline: MatchTeamline): JSONObject {
            return JSONObject()
                .put("matchId", teamline.matchId ?: JSONObject.NULL)
                .put("homeManager", teamline.homeManager ?: JSONObject.NULL)
                .put("awayManager", teamline.awayManager ?: JSONObject.NULL)
                .put("homeCaptainSlot", teamline.homeCaptainSlot ?: JSONObject.NULL)
                .put("awayCaptainSlot", teamline.awayCaptainSlot ?: JSONObject.NULL)
                .put("homePlayers", serializePlayers(teamline.homePlayers))
                .put("awayPlayers", serializePlayers(teamline.awayPlayers))
        }

        // Every slot in the list is written in list order, including empty ones.
        private fun serializePlayers(players: List<TeamlinePlayerSlot>): JSONArray {
            return JSONArray().apply {
                players.forEach { slot ->
                    put(
                        JSONObject()
                            .put("slotNumber", slot.slotNumber)
                            .put("rawName", slot.rawName)
                            .put("shirtNumber", slot.shirtNumber ?: JSONObject.NULL),
                    )
                }
            }
        }

        // A missing player array gives null from optJSONArray, which deserializePlayers turns into
        // a full list of empty slots for that side.
        internal fun deserialize(json: JSONObject): MatchTeamline {
            return MatchTeamline(
                matchId = json.optNullableString("matchId"),
                homePlayers = deserializePlayers(json.optJSONArray("homePlayers"), TeamlineSide.HOME),
                awayPlayers = deserializePlayers(json.optJSONArray("awayPlayers"), TeamlineSide.AWAY),
                homeManager = json.optNullableString("homeManager"),
                awayManager = json.optNullableString("awayManager"),
                homeCaptainSlot = json.optNullableInt("homeCaptainSlot"),
                awayCaptainSlot = json.optNullableInt("awayCaptainSlot"),
            )
        }

        // Slots missing or out of range in the stored JSON come back as empty slots.
        private fun deserializePlayers(array: JSONArray?, side: TeamlineSide): List<TeamlinePlayerSlot> {
            val parsed = mutableMapOf<Int, TeamlinePlayerSlot>()
            if (array != null) {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    // A missing slotNumber reads as -1 and, like any other value, is kept only if
                    // it lies in SLOT_RANGE. When two entries share a slot number, the later one
                    // wins.
                    val slotNumber = obj.optInt("slotNumber", -1)
                    if (slotNumber !in TeamlinePlayerSlot.SLOT_RANGE) continue
                    parsed[slotNumber] = TeamlinePlayerSlot(
                        side = side,
                        slotNumber = slotNumber,
                        rawName = obj.optString("rawName").orEmpty(),
                        shirtNumber = obj.optNullableString("shirtNumber"),
                    )
                }
            }
            // The result always has one entry per SLOT_RANGE value, in range order, whatever order
            // the stored array used.
            return TeamlinePlayerSlot.SLOT_RANGE.map { slot ->
                parsed[slot] ?: TeamlinePlayerSlot.empty(side, slot)
            }
        }

        private fun JSONObject.optNullableString(key: String): String? {
            if (!has(key) || isNull(key)) return null
            // Values are trimmed, and blank strings become null, so "  " reads as null and " 7 "
            // as "7".
            return optString(key).trim().takeIf { it.isNotEmpty() }
        }

        private fun JSONObject.optNullableInt(key: String): Int? {
            if (!has(key) || isNull(key)) return null
            // A non-numeric value reads as Int.MIN_VALUE; both it and any stored number are kept
            // only if they lie in SLOT_RANGE, otherwise the captain slot loads as null.
            val value = optInt(key, Int.MIN_VALUE)
            return value.takeIf { it in TeamlinePlayerSlot.SLOT_RANGE }
        }
    }
}
