/*
 * Checks and parses the override JSON, which must be a single top-level object mapping non-blank
 * names to non-blank string replacements. parse first scans the raw text for repeated top-level
 * keys. It then walks the parsed object, trimming keys and values, and stops at the first broken
 * rule with an error naming the config file. validate returns just that error, for callers that
 * only need a yes or no.
 */
package uk.co.obralin.matchdaycompanion.data

import org.json.JSONException
import org.json.JSONObject

object PlayerNameOverridesJsonValidator {
    /**
     * Holds either a filled map with a null error, or an error with the default empty map.
     */
    data class ParseResult(
        val overrides: Map<String, String> = emptyMap(),
        val error: ConfigJsonValidationError? = null
    )

    fun validate(jsonText: String): ConfigJsonValidationError? =
        parse(jsonText).error

    fun parse(jsonText: String): ParseResult {
        // The raw scan runs before JSON parsing, so a repeated key is reported even when the text
        // would also fail to parse.
        val duplicateRawKey = findDuplicateRawKeys(jsonText)
        if (duplicateRawKey != null) {
            return ParseResult(
                error = ConfigJsonValidationError(
                    filePath = "config/player_name_overrides.json",
                    detail = "Duplicate key: $duplicateRawKey"
                )
            )
        }

        return try {
            val root = JSONObject(jsonText)
            val overrides = mutableMapOf<String, String>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys are trimmed, so " Sam " and "Sam" land on the same map entry.
                val trimmedKey = key.trim()
                if (trimmedKey.isEmpty()) {
                    return ParseResult(
                        error = ConfigJsonValidationError(
                            filePath = "config/player_name_overrides.json",
                            detail = "Override keys must be non-blank strings"
                        )
                    )
                }

                // A JSON null is rejected here with the same message as any other bad value.
                if (root.isNull(key)) {
                    return ParseResult(
                        error = ConfigJsonValidationError(
                            filePath = "config/player_name_overrides.json",
                            detail = "Override values must be non-blank strings"
                        )
                    )
                }

                val value =
                    try {
                        root.getString(key)
                    } catch (_: JSONException) {
                        return ParseResult(
                            error = ConfigJsonValidationError(
                                filePath = "config/player_name_overrides.json",
                                detail = "Override values must be non-blank strings"
                            )
                        )
                    }.trim()
                // A value of only whitespace trims to empty and is rejected.
                if (value.isEmpty()) {
                    return ParseResult(
                        error = ConfigJsonValidationError(
                            filePath = "config/player_name_overrides.json",
                            detail = "Override values must be non-blank strings"
                        )
                    )
                }

                // Example: {"Sam":"X","Sam ":"X"} is accepted because both trim to the same key
                // and value, while {"Sam":"X","Sam ":"Y"} is rejected.
                val existing = overrides[trimmedKey]
                if (existing != null && existing != value) {
                    return ParseResult(
                        error = ConfigJsonValidationError(
                            filePath = "config/player_name_overrides.json",
                            detail = "Duplicate effective key after trimming: $trimmedKey"
                        )
                    )
                }
                overrides[trimmedKey] = value
            }

            ParseResult(overrides = overrides)
        } catch (_: JSONException) {
            ParseResult(
                error = ConfigJsonValidationError(
                    filePath = "config/player_name_overrides.json",
                    detail = "Valid JSON object required"
                )
            )
        }
    }

    /**
     * Scans characters while tracking nesting depth and string state, and returns the first
     * top-level key seen twice. The key is returned as raw text, untrimmed and with escapes left
     * as written. It returns null for text that is not an object or that ends inside an
     * unterminated key.
     */
    internal fun findDuplicateRawKeys(jsonText: String): String? {
        val text = jsonText.trim()
        if (!text.startsWith("{")) {
            return null
        }

        // Only top-level keys are checked; keys in nested objects are ignored.
        val seenKeys = linkedSetOf<String>()
        // Scanning starts just past the opening brace, at depth 1.
        var index = 1
        var depth = 1
        var inString = false
        var escaped = false
        while (index < text.length && depth > 0) {
            val char = text[index]
            // Characters inside strings are skipped, with escapes honoured, so braces or brackets
            // inside quotes do not change the depth.
            if (inString) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
                index++
                continue
            }

            when (char) {
                '"' -> {
                    // At depth 1 a quote opens either a key or a string value. It is recorded only
                    // if a colon follows, so in {"a":"a"} the value "a" is scanned but not added.
                    if (depth == 1) {
                        val keyStart = index + 1
                        var keyEnd = keyStart
                        var keyEscaped = false
                        while (keyEnd < text.length) {
                            val keyChar = text[keyEnd]
                            if (keyEscaped) {
                                keyEscaped = false
                            } else if (keyChar == '\\') {
                                keyEscaped = true
                            } else if (keyChar == '"') {
                                break
                            }
                            keyEnd++
                        }
                        if (keyEnd >= text.length) {
                            return null
                        }

                        val key = text.substring(keyStart, keyEnd)
                        var afterKey = keyEnd + 1
                        while (afterKey < text.length && text[afterKey].isWhitespace()) {
                            afterKey++
                        }
                        // add returns false when the key is already in the set, which marks the
                        // duplicate.
                        if (afterKey < text.length && text[afterKey] == ':' && !seenKeys.add(key)) {
                            return key
                        }
                        // The index moves to the closing quote, and the increment at the end of
                        // the loop steps past it.
                        index = keyEnd
                    } else {
                        inString = true
                    }
                }
                '{', '[' -> depth++
                '}', ']' -> depth--
            }
            index++
        }

        return null
    }
}
