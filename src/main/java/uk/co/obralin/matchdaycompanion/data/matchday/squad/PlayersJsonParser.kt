/*
 * Parses players JSON text into SquadPlayer entries sorted by id, returning a failed Result
 * instead of throwing when the JSON is malformed or lacks a Players array.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

import org.json.JSONObject

object PlayersJsonParser {
    fun parse(jsonText: String): Result<List<SquadPlayer>> =
        runCatching {
            val root = JSONObject(jsonText)
            // optJSONArray gives null when the key is missing or is not an array, and that case
            // becomes the failure caught by runCatching.
            val playersArray = root.optJSONArray("Players")
                ?: throw IllegalArgumentException("players.json does not contain a Players array")
            buildList {
                for (index in 0 until playersArray.length()) {
                    // Elements that are not objects are skipped, and optString yields an empty
                    // string for absent keys.
                    val playerObject = playersArray.optJSONObject(index) ?: continue
                    val firstName = playerObject.optString("firstName").trim()
                    val secondName = playerObject.optString("secondName").trim()
                    if (firstName.isBlank() && secondName.isBlank()) continue
                    // A blank id falls back to the array index, e.g. the fourth element becomes
                    // "player:3", so skipped elements still count towards the index.
                    add(
                        SquadPlayer(
                            id = playerObject.optString("id").trim().ifBlank { "player:$index" },
                            firstName = firstName,
                            secondName = secondName,
                            position = playerObject.optString("position").trim(),
                            lineupPosition = playerObject.optString("lineupPosition").trim(),
                        ),
                    )
                }
            }.sortedBy { it.id }
        }
}
