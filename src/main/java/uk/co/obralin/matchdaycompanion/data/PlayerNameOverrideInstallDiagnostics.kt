/*
 * After an install, re-reads the override file from private storage and writes one debug log line
 * about it: whether it exists, its byte size and canonical path, whether it parses, how many
 * entries it has and whether a fixed diagnostic key is mapped. It parses with the same validator
 * the repository uses and logs under the repository's tag.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log

/**
 * Install verification logging for `player_name_overrides.json`.
 */
internal object PlayerNameOverrideInstallDiagnostics {
    fun logInstalled(
        indexRepository: ImportedAssetIndexRepository,
        sourceZipEntry: String,
        intendedDestination: String,
        wasExisting: Boolean,
    ) {
        val destination = indexRepository.getPrivateFile("config/player_name_overrides.json")
        val exists = destination.exists()
        val byteSize = if (exists) destination.length() else 0L
        // canonicalPath can throw an IOException, so the absolute path is used instead and the log
        // line is still written.
        val canonicalPath = try {
            destination.canonicalPath
        } catch (_: Throwable) {
            destination.absolutePath
        }

        // Null when the file is missing or cannot be read; otherwise a parse result, which may
        // still carry an error.
        val validation =
            if (!exists) {
                null
            } else {
                try {
                    destination.readText(Charsets.UTF_8)
                } catch (_: Throwable) {
                    null
                }?.let { PlayerNameOverridesJsonValidator.parse(it) }
            }

        // Success needs a parse result with no error, so a missing or unreadable file logs false.
        val parseSuccess = validation?.error == null && validation != null
        val entryCount = validation?.overrides?.size ?: 0
        val diagnosticKey = "Jordan Blake"
        val diagnosticKeyExists = validation?.overrides?.containsKey(diagnosticKey) == true
        val diagnosticValue = validation?.overrides?.get(diagnosticKey) ?: "absent"

        Log.d(
            PlayerNameOverrideRepository.LOG_TAG,
            "installOverrides sourceZipEntry=\"$sourceZipEntry\" " +
                "intendedPrivateDestination=\"$intendedDestination\" " +
                "canonicalConstant=\"config/player_name_overrides.json\" " +
                "installationAttempted=true wasReplacement=$wasExisting finalExists=$exists " +
                "finalByteSize=$byteSize finalCanonicalPath=\"$canonicalPath\" " +
                "parseSuccess=$parseSuccess entryCount=$entryCount " +
                "diagnosticKeyExists=$diagnosticKeyExists diagnosticMappedValue=$diagnosticValue",
        )
    }
}
