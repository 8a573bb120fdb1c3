/*
 * Turns ISO dates into UK long-form text, falling back to the input unchanged.
 */
package uk.co.obralin.matchdaycompanion.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ImportConfirmationFormatter {
    private val INPUT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val DISPLAY_FORMAT = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)
    fun formatDate(isoDate: String): String = try {
        LocalDate.parse(isoDate, INPUT_FORMAT).format(DISPLAY_FORMAT)
    } catch (_: Exception) {
        // Unparseable input, such as "TBC", is returned unchanged rather than thrown.
        isoDate
    }
}
