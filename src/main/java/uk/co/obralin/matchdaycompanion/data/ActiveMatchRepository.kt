package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Loads, validates, and promotes the canonical config/active-match.json
 * via a temp file and rename.
 */
class ActiveMatchRepository(private val context: Context) {
    private val indexRepository = ImportedAssetIndexRepository(context)

    /** Returns true if a valid config/active-match.json exists in private storage. */
    fun hasActiveMatch(): Boolean {
        // Reads, parses and validates the whole file on each call; an invalid file counts as no
        // active match.
        return loadActiveMatch() != null
    }

    /** Loads and validates the active match, returning null if absent or invalid. */
    fun loadActiveMatch(): Match? {
        val file = getActiveMatchFile()
        if (!file.exists()) return null
        // Any read or parse exception yields null, so a corrupt file behaves exactly like an
        // absent one.
        return try {
            val json = file.readText()
            val match = MatchJsonParser.parse(json) ?: return null
            val validationError = MatchJsonValidator.validateMatch(match)
            if (validationError != null) return null
            match
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Promotes an already-parsed [Match] to config/active-match.json.
     * Serializes [match] to formatVersion 1 JSON, writes a temp file, then renames
     * it to the canonical path. If the rename fails the temp file is copied over
     * and then removed. Returns true on success.
     */
    @Throws(JSONException::class)
    fun promoteMatch(match: Match): Boolean {
        val json = serializeMatch(match)
        return promoteMatchFile(
            activeMatchFile = getActiveMatchFile(),
            tempMatchFile = getTempMatchFile(),
            rawJson = json,
        )
    }

    /** Removes config/active-match.json and its temp file if present. */
    fun clearActiveMatch() {
        getActiveMatchFile().delete()
        getTempMatchFile().delete()
    }

    private fun getActiveMatchFile(): File {
        return indexRepository.getPrivateFile("config/active-match.json")
    }

    private fun getTempMatchFile(): File {
        return indexRepository.getPrivateFile("config/active-match.json.tmp")
    }

    companion object {
        fun promoteMatchFile(
            activeMatchFile: File,
            tempMatchFile: File,
            rawJson: String,
        ): Boolean {
            return try {
                // Both parents are created because the two paths may differ; a failed mkdirs
                // surfaces as a write exception.
                activeMatchFile.parentFile?.mkdirs()
                tempMatchFile.parentFile?.mkdirs()
                tempMatchFile.writeText(rawJson)

                // The old file is deleted first because renameTo may not replace an existing
                // target. If it cannot be deleted, the old match is kept and false is returned.
                if (activeMatchFile.exists() && !activeMatchFile.delete()) {
                    tempMatchFile.delete()
                    return false
                }

                // Fallback for when rename fails, such as across filesystems; copyTo overwrites
                // the target.
                if (!tempMatchFile.renameTo(activeMatchFile)) {
                    tempMatchFile.copyTo(activeMatchFile, overwrite = true)
                    tempMatchFile.delete()
                }
                true
            } catch (_: Exception) {
                // Every failure path removes the temp file, so no .tmp remains after a failed
                // promote.
                tempMatchFile.delete()
                false
            }
        }

        @Throws(JSONException::class)
        fun serializeMatch(match: Match): String {
            // Only these eight fields are written, with formatVersion fixed at 1; toString(2)
            // indents by two spaces.
            return JSONObject()
                .put("formatVersion", 1)
                .put("matchId", match.matchId)
                .put("competition", match.competition)
                .put("homeTeam", match.homeTeam)
                .put("awayTeam", match.awayTeam)
                .put("date", match.date)
                .put("kickOff", match.kickOff)
                .put("venue", match.venue)
                .toString(2)
        }
    }
}
