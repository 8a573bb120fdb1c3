/*
 * A parsed side: its name, starter and substitute players, and an optional manager.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

data class ParsedTeam(
    val name: String,
    val starters: List<ParsedPlayer>,
    val substitutes: List<ParsedPlayer>,
    val manager: String?,
)
