/*
 * Pairs a config file path with a problem detail and renders them as a message with "File:" and
 * "Detail:" sections separated by blank lines.
 */
package uk.co.obralin.matchdaycompanion.data

data class ConfigJsonValidationError(
    val filePath: String,
    val detail: String
) {
    /**
     * trimEnd drops the newline left by the final appendLine.
     */
    fun toDisplayMessage(): String = buildString {
        appendLine("Invalid configuration file")
        appendLine()
        appendLine("File:")
        appendLine(filePath)
        appendLine()
        appendLine("Detail:")
        appendLine(detail)
    }.trimEnd()
}
