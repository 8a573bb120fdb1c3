/*
 * Locates the updates config in app-private storage and loads it as a result. A missing or
 * unreadable file maps to Missing, and unparseable or action-less content maps to Invalid.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.io.File

class MatchdayUpdatesRepository(private val context: Context) {

    private val indexRepository = ImportedAssetIndexRepository(context)

    /**
     * The path is looked up again on every access rather than cached.
     */
    val updatesFile: File
        get() = indexRepository.getPrivateFile("config/matchday_updates.json")

    fun hasUpdatesFile(): Boolean = updatesFile.exists()

    fun loadRawJson(): String? {
        val file = updatesFile
        if (!file.exists()) return null
        // A read failure returns null, the same as an absent file, so loadConfiguration reports
        // Missing rather than Invalid.
        return try {
            file.readText()
        } catch (_: Exception) {
            null
        }
    }

    fun loadConfiguration(): MatchdayUpdatesLoadResult {
        val rawJson = loadRawJson() ?: return MatchdayUpdatesLoadResult.Missing
        val config = MatchdayUpdatesParser.parse(rawJson) ?: return MatchdayUpdatesLoadResult.Invalid
        return MatchdayUpdatesLoadResult.Success(config)
    }
}
