/*
 * Holds one configured matchday action: display fields, video file and optional resolution,
 * optional score effect, its questions and output templates.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayAction(
    val id: String,
    val category: String,
    val icon: String,
    val iconTint: String?,
    val title: String,
    val videoFilename: String,
    val videoResolution: MatchdayVideoResolution?,
    val scoreEffect: String?,
    val composeFromQuestionText: Boolean,
    val questions: List<MatchdayQuestion>,
    val outputTemplates: List<String>,
)
