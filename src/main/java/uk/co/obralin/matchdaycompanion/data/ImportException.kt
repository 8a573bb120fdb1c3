/*
 * Represents an import failure as an exception, with either unsafe ZIP entry details or a
 * free-form detail message attached. The exception message is chosen in a fixed order:
 * detailMessage, then the diagnostic's display message, then the reason's formatted user message.
 * Companion factories turn each kind of validation result into a consistent exception. The two
 * unsafe-entry factories log their diagnostic before returning, so each call to them produces one
 * log entry.
 */
package uk.co.obralin.matchdaycompanion.data

class ImportException(
    val reason: ImportFailureReason,
    val diagnostic: UnsafeZipEntryDiagnostic? = null,
    val rawEntryName: String? = null,
    val normalizedEntryName: String? = null,
    val isDirectory: Boolean? = null,
    val unsafeReason: ZipPathSecurity.UnsafeReason? = null,
    val detailMessage: String? = null
) : Exception(
    detailMessage ?: diagnostic?.toDisplayMessage()
        ?: reason.formatUserMessage(rawEntryName, unsafeReason)
) {

    companion object {

        /**
         * Builds the diagnostic from the unsafe validation and copies the entry name, normalised
         * name, directory flag and reason. With no detailMessage, the diagnostic's display message
         * becomes the exception message.
         */
        fun unsafeZipEntry(validation: ZipPathSecurity.EntryValidation.Unsafe): ImportException {
            val diagnostic = UnsafeZipEntryDiagnostic.fromUnsafeValidation(validation)
            diagnostic.log()
            return ImportException(
                reason = ImportFailureReason.UNSAFE_ZIP_ENTRY,
                diagnostic = diagnostic,
                rawEntryName = validation.rawEntryName,
                normalizedEntryName = validation.normalizedEntryName,
                isDirectory = validation.isDirectory,
                unsafeReason = validation.reason
            )
        }

        /**
         * Used when only a diagnostic exists. The reason is always FILE_DIRECTORY_CONFLICT and
         * isDirectory stays null, whatever the diagnostic holds.
         */
        fun unsafeZipEntry(diagnostic: UnsafeZipEntryDiagnostic): ImportException {
            diagnostic.log()
            return ImportException(
                reason = ImportFailureReason.UNSAFE_ZIP_ENTRY,
                diagnostic = diagnostic,
                rawEntryName = diagnostic.rawEntryName,
                normalizedEntryName = diagnostic.normalisedPath,
                unsafeReason = ZipPathSecurity.UnsafeReason.FILE_DIRECTORY_CONFLICT
            )
        }

        /**
         * Setting detailMessage means the validation error's text wins over the generic "Invalid
         * match package".
         */
        fun invalidMatchJson(error: MatchValidationError): ImportException =
            ImportException(
                reason = ImportFailureReason.INVALID_MATCH_JSON,
                detailMessage = error.toDisplayMessage()
            )

        /**
         * The caller supplies the reason, because more than one config failure reason maps to this
         * same error type.
         */
        fun invalidConfigJson(
            reason: ImportFailureReason,
            error: ConfigJsonValidationError
        ): ImportException =
            ImportException(
                reason = reason,
                detailMessage = error.toDisplayMessage()
            )

        /**
         * Both the reason and the message come from the violation itself.
         */
        fun configPathPolicyViolation(violation: ConfigPathPolicyViolation): ImportException =
            ImportException(
                reason = violation.reason,
                detailMessage = violation.displayMessage
            )

        internal fun replaceDirectoryViolation(
            failure: ReplaceDirectoryValidationFailure
        ): ImportException =
            ImportException(
                reason = failure.reason,
                detailMessage = failure.detailMessage
            )

        fun replacementDirectoryFailure(
            failure: DirectoryReplacementResult.Failure
        ): ImportException =
            ImportException(
                reason = failure.reason,
                detailMessage = failure.detailMessage
            )
    }
}
