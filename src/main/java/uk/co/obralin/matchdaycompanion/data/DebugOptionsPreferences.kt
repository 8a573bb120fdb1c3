/*
 * Persists one debug-options flag as a JSON object in a file, reading a missing or unparsable
 * file, or an absent key, as disabled.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.io.File
import org.json.JSONObject

class DebugOptionsPreferences(
    private val context: Context,
    private val overrideFile: File? = null,
) {
    fun isEnabled(): Boolean {
        val file = storageFile()
        if (!file.exists()) return false
        return try {
            JSONObject(file.readText()).optBoolean(KEY_ENABLED, false)
        } catch (e: Exception) {
            false
        }
    }

    fun setEnabled(enabled: Boolean) {
        val file = storageFile()
        file.parentFile?.mkdirs()
        // Overwrites the whole file, so any other keys stored in it are dropped.
        file.writeText(JSONObject().put(KEY_ENABLED, enabled).toString())
    }

    /**
     * An override file, when given, replaces the default path under filesDir.
     */
    private fun storageFile(): File =
        overrideFile ?: File(context.filesDir, RELATIVE_PATH)

    companion object {
        const val RELATIVE_PATH = "config/debug-options.json"
        private const val KEY_ENABLED = "debugOptionsEnabled"
    }
}
