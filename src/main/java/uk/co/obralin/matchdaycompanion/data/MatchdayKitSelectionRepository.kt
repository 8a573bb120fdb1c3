/*
 * Persists one kit choice as a JSON file in private storage. Saving overwrites the file with the
 * match ID and the lowercase kit name. Loading returns the kit only when the stored match ID
 * matches, and clearing deletes the file.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.io.File
import org.json.JSONObject

class MatchdayKitSelectionRepository(
    context: Context
) {
    private val indexRepository = ImportedAssetIndexRepository(context)

    fun loadForMatch(matchId: String): MatchdayKit? {
        val file = getSelectionFile()
        if (!file.exists()) {
            return null
        }

        return try {
            val json = JSONObject(file.readText())
            // The stored ID is trimmed before comparing. Because each save overwrites the file, a
            // selection for any other match gives null.
            if (json.optString("matchId").trim() != matchId) {
                return null
            }

            MatchdayKit.fromStorageValue(json.optString(""))
        } catch (_: Exception) {
            null
        }
    }

    fun saveForMatch(
        matchId: String,
        kit: MatchdayKit
    ) {
        val file = getSelectionFile()
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject()
                .put("matchId", matchId)
                .put("", kit.name.lowercase())
                .toString()
        )
    }

    fun clear() {
        val file = getSelectionFile()
        if (file.exists()) {
            file.delete()
        }
    }

    private fun getSelectionFile(): File {
        return indexRepository.getPrivateFile(KIT_SELECTION_RELATIVE_PATH)
    }

    companion object {
        const val KIT_SELECTION_RELATIVE_PATH = "config/matchday-kit-selection.json"
    }
}
