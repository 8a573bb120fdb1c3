/*
 * Checks only that the text parses as a JSON object. It returns null when it does, and otherwise a
 * fixed error naming the updates config path.
 */
package uk.co.obralin.matchdaycompanion.data

import org.json.JSONException
import org.json.JSONObject

object MatchdayUpdatesJsonValidator {
    fun validate(jsonText: String): ConfigJsonValidationError? {
        try {
            JSONObject(jsonText)
            return null
        } catch (_: JSONException) {
            return ConfigJsonValidationError(
                "config/matchday_updates.json",
                "Valid JSON object required"
            )
        }
    }
}
