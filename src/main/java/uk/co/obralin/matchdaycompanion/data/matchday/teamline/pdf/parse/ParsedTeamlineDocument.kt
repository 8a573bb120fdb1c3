/*
 * Result of parsing one teamline PDF: the detected format, optional header lines and both parsed
 * teams.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

data class ParsedTeamlineDocument(
    val format: TeamlinePdfFormat,
    val competitionLine: String?,
    val fixtureLine: String?,
    val homeTeam: ParsedTeam,
    val awayTeam: ParsedTeam,
)
