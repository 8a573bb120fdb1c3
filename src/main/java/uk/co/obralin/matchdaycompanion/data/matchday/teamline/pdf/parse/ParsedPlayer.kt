/*
 * One parsed player; displayLine gives "7 J. Smith", or just the name when shirtNumber is null or
 * blank.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

data class ParsedPlayer(
    val rawLine: String,
    val shirtNumber: String?,
    val formattedName: String,
) {
    val displayLine: String
        get() = if (shirtNumber.isNullOrBlank()) formattedName else "$shirtNumber $formattedName"
}
