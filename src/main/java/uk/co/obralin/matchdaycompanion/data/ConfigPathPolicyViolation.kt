/*
 * Pairs an import failure reason with a user-facing message. The two factories cover two config
 * path problems: a file found at a deprecated location, and the same logical file present at both
 * the deprecated and the config location. Each message is built line by line with blank
 * separators, and its trailing newline is trimmed.
 */
package uk.co.obralin.matchdaycompanion.data

data class ConfigPathPolicyViolation(
    val reason: ImportFailureReason,
    val displayMessage: String
) {
    companion object {
        /**
         * The expected location is the given path prefixed with "config/", so "active-match.json"
         * is shown as expected at "config/active-match.json".
         */
        fun deprecated(path: String): ConfigPathPolicyViolation = ConfigPathPolicyViolation(
            reason = ImportFailureReason.DEPRECATED_CONFIG_PATH,
            displayMessage = buildString {
                appendLine("Deprecated package configuration path")
                appendLine()
                appendLine("File:")
                appendLine(path)
                appendLine()
                appendLine("Expected:")
                appendLine("config/$path")
            }.trimEnd()
        )

        /**
         * configPath is printed twice, once in the conflicting pair and again as the only path to
         * keep.
         */
        fun ambiguous(logicalFile: String, deprecatedPath: String, configPath: String): ConfigPathPolicyViolation =
            ConfigPathPolicyViolation(
                reason = ImportFailureReason.AMBIGUOUS_CONFIG_PATH,
                displayMessage = buildString {
                    appendLine("Ambiguous package configuration paths")
                    appendLine()
                    appendLine("File:")
                    appendLine(logicalFile)
                    appendLine()
                    appendLine("Package contains both:")
                    appendLine(deprecatedPath)
                    appendLine(configPath)
                    appendLine()
                    appendLine("Use only:")
                    appendLine(configPath)
                }.trimEnd()
            )
    }
}
