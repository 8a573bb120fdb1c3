/*
 * Turns match JSON into a Match, returning null instead of throwing when the text is malformed or
 * a required string field is missing. Both entry points share parseMatchObject and differ only in
 * the rawJson they keep: the caller's original text, or a re-serialized copy of the parsed match.
 */
package uk.co.obralin.matchdaycompanion.data

import org.json.JSONObject

object MatchJsonParser {
    fun parse(jsonText: String): Match? = try {
        parseMatchObject(JSONObject(jsonText), jsonText)
    } catch (_: Exception) {
        null
    }

    fun parsePackageMatchObject(json: JSONObject): Match? = try {
        parseMatchObject(json, rawJson = null)
    } catch (_: Exception) {
        null
    }

    private fun parseMatchObject(json: JSONObject, rawJson: String?): Match {
        // A missing formatVersion defaults to 1, the only version the validator accepts; a value
        // getInt cannot read throws, and the callers turn that into null.
        val formatVersion = if (json.has("formatVersion")) {
            json.getInt("formatVersion")
        } else {
            1
        }
        val parsed = Match(
            formatVersion = formatVersion,
            matchId = json.getString("matchId"),
            competition = json.getString("competition"),
            homeTeam = json.getString("homeTeam"),
            awayTeam = json.getString("awayTeam"),
            date = json.getString("date"),
            kickOff = json.getString("kickOff"),
            venue = json.getString("venue"),
            rawJson = ""
        )
        // Keep the original text when given; otherwise store a serialized copy of the parsed match.
        return parsed.copy(rawJson = rawJson ?: ActiveMatchRepository.serializeMatch(parsed))
    }
}
