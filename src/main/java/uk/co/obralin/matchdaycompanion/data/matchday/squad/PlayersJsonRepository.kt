/*
 * Loads the squad from config/players.json in private imported-asset storage and hands the text to
 * PlayersJsonParser, returning a missing file as a failed Result.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

import android.content.Context
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository

class PlayersJsonRepository(
    context: Context,
) {
    private val indexRepository = ImportedAssetIndexRepository(context)

    fun loadPlayers(): Result<List<SquadPlayer>> {
        val file = indexRepository.getPrivateFile("config/players.json")
        if (!file.exists()) {
            return Result.failure(IllegalStateException("players.json is not available in this package"))
        }
        // A read exception is returned as the failure instead of propagating to the caller.
        val text = try {
            file.readText()
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return PlayersJsonParser.parse(text)
    }
}
