/*
 * Turns manifest JSON text into a PackageManifest, or returns null when the text cannot be read as
 * a JSON object or lacks a usable formatVersion. Blank optional strings become null, missing lists
 * become empty, and the raw text is kept for later checks. Rule checks such as version and type
 * happen afterwards in PackageManifestValidator.
 */
package uk.co.obralin.matchdaycompanion.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses manifest JSON from ZIP imports.
 *
 * Best-effort parsing: missing optional fields are tolerated; validation is
 * handled separately by [PackageManifestValidator].
 */
object PackageManifestParser {

    fun parse(jsonText: String): PackageManifest? {
        return try {
            val obj = JSONObject(jsonText)

            // A missing list field, or one that is not an array, yields an empty list instead of
            // failing the parse.
            val requiredDirectories = obj.optJSONArray("requiredDirectories")
                ?.toStringList() ?: emptyList()
            val requiredFiles = obj.optJSONArray("requiredFiles")
                ?.toStringList() ?: emptyList()
            val replaceDirectories = obj.optJSONArray("replaceDirectories")
                ?.toStringList() ?: emptyList()
            // Kept separately because optJSONObject yields null both when match is absent and when
            // it holds a non-object such as 5, and only the second case should be rejected later.
            val matchPresent = obj.has("match") && !obj.isNull("match")
            val packageMatch = obj.optJSONObject("match")
                ?.let { MatchJsonParser.parsePackageMatchObject(it) }

            // packageId and displayName default to empty text, so blank values reach the validator
            // instead of failing here.
            PackageManifest(
                formatVersion = obj.getInt("formatVersion"),
                packageType = obj.optString("packageType").takeUnless { it.isNullOrBlank() },
                updateType = obj.optString("updateType").takeUnless { it.isNullOrBlank() },
                packageId = obj.optString("packageId", ""),
                displayName = obj.optString("displayName", ""),
                createdAt = obj.optString("createdAt").takeUnless { it.isNullOrBlank() },
                destinationFolder = obj.optString("destinationFolder").takeUnless { it.isNullOrBlank() },
                requiredDirectories = requiredDirectories,
                requiredFiles = requiredFiles,
                replaceDirectories = replaceDirectories,
                packageInfo = parseOptionalInfoField(obj, "packageInfo"),
                packageMatch = packageMatch,
                packageMatchPresent = matchPresent,
                rawJson = jsonText,
            )
        } catch (_: Exception) {
            // Callers get null for both a malformed document and a missing formatVersion, and
            // cannot tell the two apart.
            null
        }
    }

    private fun JSONArray.toStringList(): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until length()) {
            list += getString(i)
        }
        return list
    }

    /** Returns trimmed non-blank text for [fieldName], or null when absent or blank. */
    internal fun parseOptionalInfoField(json: JSONObject, fieldName: String): String? {
        // isNull is true for an absent key and for an explicit JSON null.
        if (json.isNull(fieldName)) return null
        val trimmed = json.optString(fieldName).trim()
        // Whitespace-only text such as "  " trims to empty and becomes null.
        return trimmed.ifEmpty { null }
    }
}
