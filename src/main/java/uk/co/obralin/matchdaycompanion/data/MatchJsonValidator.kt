/*
 * Checks match JSON against fixed rules and reports the first broken rule as a
 * MatchValidationError, or null when every rule passes. The text is first parsed by
 * MatchJsonParser, so malformed JSON or a missing field yields one generic error naming
 * config/match.json. A parsed Match is then checked in order for its version, non-blank text
 * fields, date and kick-off time.
 */
package uk.co.obralin.matchdaycompanion.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object MatchJsonValidator {
    /**
     * Both formatters are immutable and built once, and their fields are two digits wide, so
     * "2024-5-01" or "9:30" fails while "2024-05-01" and "09:30" pass.
     */
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val KICK_OFF_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

    fun validate(jsonText: String): MatchValidationError? {
        val parsed = MatchJsonParser.parse(jsonText)
            ?: return MatchValidationError(
                field = "config/match.json",
                value = null,
                expected = "Valid JSON object with required match fields"
            )
        return validateMatch(parsed)
    }

    fun validateMatch(match: Match): MatchValidationError? {
        if (match.formatVersion != 1) {
            return MatchValidationError(
                field = "formatVersion",
                value = match.formatVersion.toString(),
                expected = "1"
            )
        }

        // Each check returns at the first failure, so a blank homeTeam is reported even when the
        // date is also wrong.
        validateRequiredText("matchId", match.matchId)?.let { return it }
        validateRequiredText("competition", match.competition)?.let { return it }
        validateRequiredText("homeTeam", match.homeTeam)?.let { return it }
        validateRequiredText("awayTeam", match.awayTeam)?.let { return it }
        validateRequiredText("venue", match.venue)?.let { return it }
        validateDate(match.date)?.let { return it }
        validateKickOff(match.kickOff)?.let { return it }

        return null
    }

    fun validateAndParse(jsonText: String): Pair<Match?, MatchValidationError?> {
        // The text is parsed twice, once inside validate and again here, so a success pairs a
        // non-null Match with a null error.
        validate(jsonText)?.let { err -> return null to err }
        return MatchJsonParser.parse(jsonText) to null
    }

    private fun validateRequiredText(field: String, value: String): MatchValidationError? {
        if (value.isNotBlank()) return null
        return MatchValidationError(
            field = field,
            value = value.ifEmpty { null },
            expected = "Non-blank text"
        )
    }

    private fun validateDate(value: String): MatchValidationError? {
        return try {
            LocalDate.parse(value, DATE_FORMAT)
            null
        } catch (_: DateTimeParseException) {
            MatchValidationError(field = "date", value = value, expected = "yyyy-MM-dd")
        }
    }

    private fun validateKickOff(value: String): MatchValidationError? {
        return try {
            LocalTime.parse(value, KICK_OFF_FORMAT)
            null
        } catch (_: DateTimeParseException) {
            MatchValidationError(field = "kickOff", value = value, expected = "HH:mm")
        }
    }
}
