/*
 * Models the result of an import as a sealed type: Success wraps the result, and Failure carries
 * the reason together with optional unsafe-entry or detail information. Unlike ImportException,
 * Failure has no normalised name or directory flag.
 */
package uk.co.obralin.matchdaycompanion.data

sealed class ImportOutcome {
    data class Success(val result: ImportSuccessResult) : ImportOutcome()

    data class Failure(
        val reason: ImportFailureReason,
        val diagnostic: UnsafeZipEntryDiagnostic? = null,
        val rawEntryName: String? = null,
        val unsafeReason: ZipPathSecurity.UnsafeReason? = null,
        val detailMessage: String? = null
    ) : ImportOutcome() {
        /**
         * Uses the same precedence as ImportException: detailMessage, then diagnostic, then the
         * reason's formatted message.
         */
        val message: String
            get() = detailMessage
                ?: diagnostic?.toDisplayMessage()
                ?: reason.formatUserMessage(rawEntryName, unsafeReason)

        companion object {
            // Logs the diagnostic on every call, just as the matching ImportException factory
            // does.
            fun unsafeZipEntry(validation: ZipPathSecurity.EntryValidation.Unsafe): Failure {
                val diagnostic = UnsafeZipEntryDiagnostic.fromUnsafeValidation(validation)
                diagnostic.log()
                return Failure(
                    reason = ImportFailureReason.UNSAFE_ZIP_ENTRY,
                    diagnostic = diagnostic,
                    rawEntryName = validation.rawEntryName,
                    unsafeReason = validation.reason
                )
            }
        }
    }
}
