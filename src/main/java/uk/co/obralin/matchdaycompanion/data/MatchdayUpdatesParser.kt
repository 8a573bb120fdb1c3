/*
 * Turns updates JSON text into a config of actions, or null for malformed JSON, a missing actions
 * array, or no usable actions. parse walks the top-level array and hands each object to
 * parseAction, which uses the other private helpers for questions, choice options, video
 * resolution and string lists. Strings are trimmed throughout, and blank optional text becomes
 * null or a default rather than an error.
 */
package uk.co.obralin.matchdaycompanion.data

import org.json.JSONArray
import org.json.JSONObject

object MatchdayUpdatesParser {

    fun parse(jsonText: String): MatchdayUpdatesConfig? {
        // Any exception, including the JSONException from malformed text, ends as null, so the
        // repository reports Invalid.
        return try {
            val root = JSONObject(jsonText)
            // "actions" wins when both keys exist; "updates" is only a fallback, and having
            // neither array rejects the whole config.
            val actionsArray = root.optJSONArray("actions") ?: root.optJSONArray("updates") ?: return null
            val actions = buildList {
                for (index in 0 until actionsArray.length()) {
                    // Non-object entries are skipped silently, and so are actions that parseAction
                    // rejects.
                    val actionJson = actionsArray.optJSONObject(index) ?: continue
                    parseAction(actionJson)?.let(::add)
                }
            }
            // Zero usable actions counts as invalid. For example, {"actions":[{"id":"a"}]} gives
            // null because that action has no title or label.
            if (actions.isEmpty()) {
                null
            } else {
                MatchdayUpdatesConfig(actions = actions, rawJson = jsonText)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only a blank id, or a blank title together with a blank label, rejects an action; every
     * other field falls back to a default.
     */
    private fun parseAction(json: JSONObject): MatchdayAction? {
        val id = json.optString("id").trim()
        if (id.isEmpty()) return null

        val category = json.optString("category").trim()
        // A blank title falls back to label, so {"label":" Goal "} gives the title "Goal".
        val title = json.optString("title").trim().ifEmpty { json.optString("label").trim() }
        if (title.isEmpty()) return null

        // A missing questions key gives an empty list. Unlike actions, questions are never
        // dropped, because parseQuestion always returns one.
        val questionsArray = json.optJSONArray("questions") ?: JSONArray()
        val questions = buildList {
            for (index in 0 until questionsArray.length()) {
                val questionJson = questionsArray.optJSONObject(index) ?: continue
                add(parseQuestion(questionJson))
            }
        }

        // Icon defaults to "circle.fill" and blank tint or scoreEffect become null, but an absent
        // videoFilename stays an empty string.
        return MatchdayAction(
            id = id,
            category = category,
            icon = json.optString("icon").trim().ifEmpty { "circle.fill" },
            iconTint = json.optString("iconTint").trim().ifEmpty { null },
            title = title,
            videoFilename = json.optString("videoFilename").trim(),
            videoResolution = parseVideoResolution(json.optJSONObject("videoResolution")),
            scoreEffect = json.optString("scoreEffect").trim().ifEmpty { null },
            composeFromQuestionText = json.optBoolean("composeFromQuestionText", false),
            questions = questions,
            outputTemplates = toStringList(json.optJSONArray("outputTemplates"))
        )
    }

    /**
     * Only a carlukePlayerGoal object is recognised. Without it the action has no resolution at
     * all, while its inner fields may still be empty strings.
     */
    private fun parseVideoResolution(json: JSONObject?): MatchdayVideoResolution? {
        if (json == null) return null
        val carluke = json.optJSONObject("carlukePlayerGoal")?.let {
            MatchdayCarlukePlayerGoalResolution(
                template = it.optString("template").trim(),
                stripVariant = it.optString("stripVariant").trim(),
                alternateStripVariant = it.optString("alternateStripVariant").trim()
            )
        }
        if (carluke == null) return null
        return MatchdayVideoResolution(carlukePlayerGoal = carluke)
    }

    /**
     * Options may mix strings and objects. Strings go to teamOptions and objects to choiceOptions,
     * each keeping its relative order, and any other value type is ignored.
     */
    private fun parseQuestion(json: JSONObject): MatchdayQuestion {
        val optionsArray = json.optJSONArray("options")
        val plainOptions = mutableListOf<String>()
        val optionObjects = mutableListOf<MatchdayChoiceOption>()
        if (optionsArray != null) {
            for (index in 0 until optionsArray.length()) {
                when (val option = optionsArray.opt(index)) {
                    is String -> plainOptions += option
                    is JSONObject -> optionObjects += parseChoiceOption(option)
                }
            }
        }

        // required and usesOptionTemplates check has() first, so an absent key stays null and is
        // distinct from an explicit false. The question id, unlike an action id, may be empty.
        return MatchdayQuestion(
            id = json.optString("id").trim(),
            label = json.optString("label").trim().ifEmpty { null },
            type = json.optString("type").trim().ifEmpty { null },
            source = json.optString("source").trim().ifEmpty { null },
            teamToken = json.optString("teamToken").trim().ifEmpty { null },
            placeholderToken = json.optString("placeholderToken").trim().ifEmpty { null },
            required = if (json.has("required")) json.optBoolean("required") else null,
            text = json.optString("text").trim().ifEmpty { null },
            teamOptions = plainOptions,
            choiceOptions = optionObjects,
            usesOptionTemplates = if (json.has("usesOptionTemplates")) json.optBoolean("usesOptionTemplates") else null
        )
    }

    /**
     * id and label are kept even when empty; only text and scoreEffect collapse to null.
     */
    private fun parseChoiceOption(json: JSONObject): MatchdayChoiceOption {
        return MatchdayChoiceOption(
            id = json.optString("id").trim(),
            label = json.optString("label").trim(),
            text = json.optString("text").trim().ifEmpty { null },
            scoreEffect = json.optString("scoreEffect").trim().ifEmpty { null },
            suppressQuestionTextIds = toStringList(json.optJSONArray("suppressQuestionTextIds")),
            templates = toStringList(json.optJSONArray("templates"))
        )
    }

    /**
     * Each entry is trimmed and blank ones are dropped, so [" a ", " "] gives ["a"]; a missing
     * array gives an empty list.
     */
    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                if (value.isNotEmpty()) add(value)
            }
        }
    }
}
