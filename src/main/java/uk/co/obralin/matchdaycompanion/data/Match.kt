package uk.co.obralin.matchdaycompanion.data

/**
 * date must be ISO yyyy-MM-dd or MatchDisplayFormatter.formatDate throws.
 */
data class Match(
    val formatVersion: Int,
    val matchId: String,
    val competition: String,
    val homeTeam: String,
    val awayTeam: String,
    val date: String,
    val kickOff: String,
    val venue: String,
    val rawJson: String,
) {
    /** Fixture line in the form `<home team> v <away team>`. */
    fun fixtureSummary(): String = "$homeTeam v $awayTeam"
}
