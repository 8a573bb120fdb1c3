package uk.co.obralin.matchdaycompanion.data

enum class ImportFailureReason(val message: String) {
    PACKAGE_JSON_MISSING("package.json is missing"),
    UNSUPPORTED_PACKAGE_VERSION("Unsupported package version"),
    INVALID_PACKAGE_ID("packageId must not be blank"),
    INVALID_PACKAGE_DISPLAY_NAME("displayName must not be blank"),
    UNKNOWN_PACKAGE_TYPE("Unknown packageType"),
    UNKNOWN_UPDATE_TYPE("Unknown updateType"),
    MISSING_UPDATE_TYPE("Update package is missing updateType"),
    MISSING_MATCH_METADATA("Match package is missing match metadata"),
    MISSING_MATCH_JSON("Match package is missing config/match.json"),
    MATCH_METADATA_MISMATCH("Match metadata mismatch between match.json and package.json"),
    NO_SUPPORTED_CONTENT("Package contains no supported files"),
    REPLACE_DIRECTORY_EMPTY("Replacement directory contains no supplied files"),
    UNSUPPORTED_REPLACE_DIRECTORY("Unsupported replacement directory"),
    DUPLICATE_REPLACE_DIRECTORY("Duplicate replacement directory"),
    DUPLICATE_FILE_IN_REPLACE_DIRECTORY("Duplicate file in replacement directory"),
    UNSAFE_REPLACE_DIRECTORY("Unsafe replacement directory path"),
    REPLACEMENT_DIRECTORY_NOT_CLEARED("Could not clear replacement directory"),
    INVALID_MATCH_JSON("Invalid match package"),
    INVALID_MATCHDAY_UPDATES_JSON("Invalid configuration file"),
    INVALID_PLAYER_NAME_OVERRIDES_JSON("Invalid configuration file"),
    DEPRECATED_CONFIG_PATH("Deprecated package configuration path"),
    AMBIGUOUS_CONFIG_PATH("Ambiguous package configuration paths"),
    REQUIRED_FILE_MISSING("A required package file is missing"),
    REQUIRED_STRUCTURE_MISSING("Required package structure is missing"),
    UNSAFE_ZIP_ENTRY("Unsafe ZIP entry detected"),
    WRAPPING_FOLDER_DETECTED("Package must not contain a Match Day wrapper folder"),
    COULD_NOT_WRITE_FILES("Could not write one or more files"),
    COULD_NOT_READ_PACKAGE("Could not read the selected package"),
    INSTALLATION_VERIFICATION_FAILED("Installation verification failed");

    /**
     * For UNSAFE_ZIP_ENTRY there are three cases. With a non-blank entry name and a reason, it
     * builds a diagnostic using "Unknown" and "/" placeholders and returns its display text. With
     * a name but no reason, it returns the message, a blank line and the sanitised name. Otherwise
     * it returns the plain message. For example, a name of "  " counts as blank, so the result is
     * just "Unsafe ZIP entry detected".
     */
    fun formatUserMessage(
        rawEntryName: String? = null,
        unsafeReason: ZipPathSecurity.UnsafeReason? = null
    ): String {
        if (this == UNSAFE_ZIP_ENTRY && !rawEntryName.isNullOrBlank() && unsafeReason != null) {
            return UnsafeZipEntryDiagnostic(
                rawEntryName,
                null,
                "Unknown",
                unsafeReason.userMessage,
                "/",
                null
            ).toDisplayMessage()
        }
        if (this == UNSAFE_ZIP_ENTRY && !rawEntryName.isNullOrBlank()) {
            return "$message\n\nEntry: ${ZipPathSecurity.sanitizeForDisplay(rawEntryName)}"
        }
        return message
    }

    /**
     * Forwards detail as the raw entry name, so old callers get the same UNSAFE_ZIP_ENTRY
     * formatting.
     */
    @Deprecated("Use formatUserMessage", ReplaceWith("formatUserMessage(detail, unsafeReason)"))
    fun formatMessage(
        detail: String? = null,
        unsafeReason: ZipPathSecurity.UnsafeReason? = null
    ): String = formatUserMessage(detail, unsafeReason)
}
