/*
 * Formats ISO dates for display in full British style.
 */
package uk.co.obralin.matchdaycompanion.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object MatchDisplayFormatter {
    private val UK_FULL_DATE_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.UK)

    /**
     * Parsing throws DateTimeParseException on text not in yyyy-MM-dd form.
     */
    fun formatDate(isoDate: String): String {
        return LocalDate.parse(isoDate).format(UK_FULL_DATE_FORMAT)
    }
}
