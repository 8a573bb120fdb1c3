/*
 * Holds a preview's video location and error; it is playable only with a non-blank URI and no
 * error.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayWorkflowPreviewVideo(
    val contentUri: String?,
    val zipRelativePath: String?,
    val displayPath: String?,
    val errorMessage: String?,
) {
    val isPlayable: Boolean
        get() = !contentUri.isNullOrBlank() && errorMessage == null
}
