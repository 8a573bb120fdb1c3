/*
 * Formats one match.json validation failure as a multi-line message naming the file, the field,
 * the optional offending value and the expected form.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchValidationError(
    val field: String,
    val value: String?,
    val expected: String,
) {
    fun toDisplayMessage(): String {
        return buildString {
            append("Invalid match package\n\n")
            append("File:\n")
            append("${MATCH_JSON_FILE_NAME}\n")
            append("\nField:\n")
            append("$field\n")
            // A null or blank value omits the Value section entirely.
            if (!value.isNullOrBlank()) {
                append("\nValue:\n")
                append("${value}\n")
            }
            append("\nExpected:\n")
            append("$expected\n")
        }.trimEnd()
    }

    companion object {
        const val MATCH_JSON_FILE_NAME = "config/match.json"
    }
}
