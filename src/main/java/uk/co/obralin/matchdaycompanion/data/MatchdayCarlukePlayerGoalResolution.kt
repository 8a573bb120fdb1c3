/*
 * Plain value that groups a template with two strip variant strings.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayCarlukePlayerGoalResolution(
    val template: String,
    val stripVariant: String,
    val alternateStripVariant: String
)
