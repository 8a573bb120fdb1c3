/*
 * Holds the details of a rejected ZIP entry and renders them in two forms: a multi-line message
 * for users and a one-line summary sent to ZipImportTraceLogger. Instances come from the companion
 * factories, either from a ZipPathSecurity unsafe validation or from a conflicting file/directory
 * path. The extraction root defaults to the package-wide root constant. Null values print as
 * placeholders in the message but as empty strings in the log.
 */
package uk.co.obralin.matchdaycompanion.data

data class UnsafeZipEntryDiagnostic(
    val rawEntryName: String,
    val normalisedPath: String?,
    val entryType: String,
    val rule: String,
    val extractionRoot: String = ZIP_PACKAGE_EXTRACTION_ROOT,
    val resolvedDestination: String? = null,
    val transformationSteps: List<String> = emptyList(),
    val conflictDiagnosisAppendix: String? = null,
) {
    /**
     * Sections are separated by blank lines, and trimEnd removes the trailing newlines of the last
     * section, so the text ends with its final value.
     */
    fun toDisplayMessage(): String = buildString {
        append("Unsafe ZIP entry detected\n\n")
        append("Raw entry:\n")
        append(rawEntryName)
        append("\n\nNormalised entry:\n")
        append(normalisedPath ?: "(none)")
        append("\n\nEntry type:\n")
        append(entryType)
        append("\n\nRejected by:\n")
        append(rule)
        append("\n\nExtraction root:\n")
        append(extractionRoot)
        append("\n\nResolved destination:\n")
        append(resolvedDestination ?: "(unresolved)")
        append("\n")

        // The whole section, including its heading, is left out when there are no steps.
        if (transformationSteps.isNotEmpty()) {
            append("\nTransformation sequence:\n")
            transformationSteps.forEach { step ->
                append(step)
                append("\n")
            }
        }

        // A null or blank appendix adds nothing; any other appendix follows after one extra line
        // break.
        val appendix = conflictDiagnosisAppendix
        if (!appendix.isNullOrBlank()) {
            appendLine()
            append(appendix)
        }
    }.trimEnd()

    /**
     * Builds quoted key=value pairs, which keeps empty or space-padded values visible in the log;
     * the steps are joined with " | " so the summary stays on one line.
     */
    fun log(tag: String = LOG_TAG, throwable: Throwable? = null) {
        val diagnostic = buildString {
            append("raw='")
            append(rawEntryName)
            append("', normalised='")
            append(normalisedPath ?: "")
            append("', entryType='")
            append(entryType)
            append("', rule='")
            append(rule)
            append("', extractionRoot='")
            append(extractionRoot)
            append("', resolvedDestination='")
            append(resolvedDestination ?: "")
            append("'")
            if (transformationSteps.isNotEmpty()) {
                append(", transformations=")
                append(transformationSteps.joinToString(" | "))
            }
        }
        ZipImportTraceLogger.logDiagnosticSummary(tag, diagnostic, throwable)
    }

    companion object {
        const val LOG_TAG = "CRFCZipImport"

        /**
         * A blank normalised name becomes null, so the message shows "(none)" rather than an empty
         * section, and the directory flag picks between "Directory" and "File".
         */
        fun fromUnsafeValidation(
            validation: ZipPathSecurity.EntryValidation.Unsafe,
        ): UnsafeZipEntryDiagnostic = UnsafeZipEntryDiagnostic(
            rawEntryName = validation.rawEntryName,
            normalisedPath = validation.normalizedEntryName.ifBlank { null },
            entryType = if (validation.isDirectory) "Directory" else "File",
            rule = validation.reason.userMessage,
            resolvedDestination = validation.resolvedDestination,
            transformationSteps = validation.transformationSteps,
        )

        /**
         * The conflict path is used unchanged for the raw name, the normalised name and each of
         * the three trace steps; only the resolved destination is computed.
         */
        fun forFileDirectoryConflict(
            conflictPath: String,
            conflictDiagnosisAppendix: String? = null,
        ): UnsafeZipEntryDiagnostic = UnsafeZipEntryDiagnostic(
            rawEntryName = conflictPath,
            normalisedPath = conflictPath,
            entryType = "Conflict",
            rule = ZipPathSecurity.UnsafeReason.FILE_DIRECTORY_CONFLICT.userMessage,
            resolvedDestination = ZipPathSecurity.resolvedDestinationForDiagnostic(conflictPath),
            transformationSteps = listOf(
                "Raw: $conflictPath",
                "After slash normalisation: $conflictPath",
                "After path normalisation: $conflictPath",
            ),
            conflictDiagnosisAppendix = conflictDiagnosisAppendix,
        )
    }
}
