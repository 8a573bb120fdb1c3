/*
 * Loads the exact-match name override map from a JSON file in private storage, caches it against
 * the file's last-modified time, and resolves display names through it. Every resolve call goes
 * through loadOverrides, which returns the cached map while the timestamp is unchanged and
 * otherwise re-reads and re-parses the file. A missing, unreadable or invalid file yields an empty
 * map, so names fall back to their trimmed input. A revision counter advances when the
 * configuration is re-read or invalidated, so callers can tell when earlier resolutions may be
 * stale. Resolve logging fires only for one fixed diagnostic key.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.util.Log
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.PlayerNameOverrideResolver
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Reads user-controlled exact-match player display name overrides from private storage.
 */
class PlayerNameOverrideRepository(
    context: Context,
) : PlayerNameOverrideResolver {
    private val indexRepository = ImportedAssetIndexRepository(context)
    /**
     * Null means nothing is loaded yet or the cache was invalidated. An empty map means the file
     * was missing, unreadable or invalid.
     */
    @Volatile
    private var cachedOverrides: Map<String, String>? = null
    /**
     * Holds the lastModified value the cached map was read at; Long.MIN_VALUE means no timestamp
     * is held.
     */
    @Volatile
    private var cachedModifiedAt: Long = Long.MIN_VALUE
    /**
     * Stops the missing-file log from repeating on every call; invalidate resets it.
     */
    @Volatile
    private var loggedLoadState = false

    /** Increments whenever override configuration is read from disk or invalidated. */
    private val configurationRevision = AtomicLong(0)

    /**
     * Callers compare values across calls: a different value means the overrides were re-read or
     * invalidated in between.
     */
    fun configurationRevision(): Long = configurationRevision.get()

    fun installedFile(): File = indexRepository.getPrivateFile("config/player_name_overrides.json")

    fun loadOverrides(): Map<String, String> {
        val file = installedFile()
        val canonicalPath = file.canonicalPath
        if (!file.exists()) {
            // Logs the missing file only when something was cached before or on the first check
            // since creation or invalidation.
            if (cachedOverrides != null || !loggedLoadState) {
                Log.d(
                    LOG_TAG,
                    "repositoryLoad path=\"$canonicalPath\" exists=false readable=false " +
                        "byteSize=0 loadSuccess=false entryCount=0 revision=${configurationRevision.get()}",
                )
                loggedLoadState = true
            }
            // A missing file caches an empty map. The revision advances only when a non-empty map
            // was cached, because the resolved names change then.
            if (!cachedOverrides.isNullOrEmpty()) configurationRevision.incrementAndGet()
            cachedOverrides = emptyMap()
            cachedModifiedAt = Long.MIN_VALUE
            return emptyMap()
        }

        // If the map was cached at timestamp T and the file still reports T, the cached map is
        // returned without any disk read; a rewrite that changes the timestamp forces a re-read.
        val modifiedAt = file.lastModified()
        cachedOverrides?.let { existing ->
            if (cachedModifiedAt == modifiedAt) {
                return existing
            }
        }

        // Size and readability are gathered only for the log lines.
        val byteSize = file.length()
        val readable = file.canRead()
        val text =
            try {
                file.readText(Charsets.UTF_8)
            } catch (error: Exception) {
                Log.w(
                    LOG_TAG,
                    "repositoryLoad path=\"$canonicalPath\" exists=true readable=$readable " +
                        "byteSize=$byteSize loadSuccess=false error=${error.message} " +
                        "revision=${configurationRevision.get()}",
                )
                // The empty result is cached with the current timestamp, so an unreadable file is
                // not retried until its timestamp changes or invalidate is called.
                cachedOverrides = emptyMap()
                cachedModifiedAt = modifiedAt
                configurationRevision.incrementAndGet()
                return emptyMap()
            }

        val parsed = PlayerNameOverridesJsonValidator.parse(text)
        val resolved =
            if (parsed.error != null) {
                Log.w(
                    LOG_TAG,
                    "repositoryLoad path=\"$canonicalPath\" exists=true readable=$readable " +
                        "byteSize=$byteSize loadSuccess=false invalidJson=true " +
                        "revision=${configurationRevision.get()}",
                )
                emptyMap()
            } else {
                parsed.overrides
            }

        cachedOverrides = resolved
        cachedModifiedAt = modifiedAt
        // The revision advances on every disk read, even when the content turns out unchanged.
        val revision = configurationRevision.incrementAndGet()
        val diagnosticKeyExists = resolved.containsKey(DIAGNOSTIC_LOOKUP_KEY)
        val diagnosticValue = resolved[DIAGNOSTIC_LOOKUP_KEY]
        Log.d(
            LOG_TAG,
            "repositoryLoad path=\"$canonicalPath\" exists=true readable=$readable " +
                "byteSize=$byteSize loadSuccess=true entryCount=${resolved.size} " +
                "revision=$revision diagnosticKeyExists=$diagnosticKeyExists " +
                "diagnosticMappedValue=${diagnosticValue ?: "absent"}",
        )
        loggedLoadState = true
        return resolved
    }

    /**
     * Forces the next loadOverrides call to read the file, turns the missing-file log back on and
     * advances the revision.
     */
    fun invalidate() {
        cachedOverrides = null
        cachedModifiedAt = Long.MIN_VALUE
        loggedLoadState = false
        val revision = configurationRevision.incrementAndGet()
        Log.d(LOG_TAG, "repositoryInvalidate revision=$revision")
    }

    /** Resolves a public display name using exact matching only. */
    fun resolvedName(forDisplayName: String): String {
        // Blank input is returned untouched, including its whitespace. Non-blank input is returned
        // trimmed even when nothing matches, so "  Sam  " becomes "Sam".
        val trimmedName = forDisplayName.trim()
        if (trimmedName.isEmpty()) {
            return forDisplayName
        }

        val overrides = loadOverrides()
        val mapped = overrides[trimmedName]
        val resolved = mapped ?: trimmedName
        logResolve(
            rawInput = forDisplayName,
            trimmedInput = trimmedName,
            overrideEntryCount = overrides.size,
            lookupKey = trimmedName,
            overrideMatched = mapped != null,
            overrideValue = mapped,
            suffixDetected = null,
            finalName = resolved,
        )
        return resolved
    }

    /**
     * Looks up only the part before the first " (" so a trailing bracketed suffix survives.
     * Example: "A B (c)" splits into base "A B" and suffix " (c)"; if "A B" maps to "X", the
     * result is "X (c)".
     */
    override fun resolvedNamePreservingSuffixes(name: String): String {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            return name
        }

        val overrides = loadOverrides()
        val suffixIndex = trimmedName.indexOf(" (")
        if (suffixIndex < 0) {
            val mapped = overrides[trimmedName]
            val resolved = mapped ?: trimmedName
            logResolve(
                rawInput = name,
                trimmedInput = trimmedName,
                overrideEntryCount = overrides.size,
                lookupKey = trimmedName,
                overrideMatched = mapped != null,
                overrideValue = mapped,
                suffixDetected = null,
                finalName = resolved,
            )
            return resolved
        }

        val basePlayer = trimmedName.substring(0, suffixIndex)
        val suffix = trimmedName.substring(suffixIndex)
        val mappedBasePlayer = overrides[basePlayer]
        // An unmatched base keeps its own text, so the result equals the trimmed input.
        val resolved = (mappedBasePlayer ?: basePlayer) + suffix
        logResolve(
            rawInput = name,
            trimmedInput = trimmedName,
            overrideEntryCount = overrides.size,
            lookupKey = basePlayer,
            overrideMatched = mappedBasePlayer != null,
            overrideValue = mappedBasePlayer,
            suffixDetected = suffix,
            finalName = resolved,
        )
        return resolved
    }

    companion object {
        const val LOG_TAG = "CRFCPlayerNameOverride"
        private const val DIAGNOSTIC_LOOKUP_KEY = "Jordan Blake"

        /**
         * Writes a log only when the trimmed input or lookup key equals the diagnostic key, or the
         * trimmed input starts with it; every other name returns early.
         */
        private fun logResolve(
            rawInput: String,
            trimmedInput: String,
            overrideEntryCount: Int,
            lookupKey: String,
            overrideMatched: Boolean,
            overrideValue: String?,
            suffixDetected: String?,
            finalName: String,
        ) {
            if (
                trimmedInput != DIAGNOSTIC_LOOKUP_KEY &&
                lookupKey != DIAGNOSTIC_LOOKUP_KEY &&
                !trimmedInput.startsWith(DIAGNOSTIC_LOOKUP_KEY)
            ) {
                return
            }

            val mappedLog = overrideValue?.let { "\"$it\"" } ?: "absent"
            val suffixLog = suffixDetected?.let { "\"$it\"" } ?: "none"
            Log.d(
                LOG_TAG,
                "rawInput=\"$rawInput\" " +
                    "trimmedInput=\"$trimmedInput\" " +
                    "overrideEntryCount=$overrideEntryCount " +
                    "lookupKey=\"$lookupKey\" " +
                    "overrideMatched=$overrideMatched " +
                    "overrideValue=$mappedLog " +
                    "suffixDetected=$suffixLog " +
                    "finalName=\"$finalName\" " +
                    "unicode=${unicodeDiagnostic(trimmedInput)}",
            )
        }

        internal fun unicodeDiagnostic(value: String): String {
            val codePoints =
                buildString {
                    var index = 0
                    while (index < value.length) {
                        // The builder is empty only before the first code point, so commas go
                        // between entries and never lead.
                        if (isNotEmpty()) {
                            append(',')
                        }
                        // Stepping by charCount walks whole code points, so a surrogate pair
                        // prints as one entry such as U+1F600 rather than two halves; %04X pads to
                        // at least four hex digits.
                        val codePoint = value.codePointAt(index)
                        append("U+%04X".format(codePoint))
                        index += Character.charCount(codePoint)
                    }
                }
            val leadingWhitespace =
                value.takeWhile { it.isWhitespace() }.length
            val trailingWhitespace =
                value.takeLastWhile { it.isWhitespace() }.length
            val containsNbsp = value.contains('\u00A0')
            val trimmed = value.trim()
            // Only runs of plain ASCII spaces count here; a run of no-break spaces is reported by
            // the nbsp flag instead.
            val hasRepeatedInternalSpaces = Regex(" {2,}").containsMatchIn(trimmed)

            return "length=${value.length} codePoints=[$codePoints] " +
                "leadingWs=$leadingWhitespace trailingWs=$trailingWhitespace " +
                "nbsp=$containsNbsp repeatedInternalSpaces=$hasRepeatedInternalSpaces"
        }
    }
}
