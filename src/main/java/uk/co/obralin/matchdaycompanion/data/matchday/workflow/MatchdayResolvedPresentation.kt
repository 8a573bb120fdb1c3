/*
 * Holds the composed text and optional video references for one recorded action; only a non-blank
 * content URI makes the video shareable.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

data class MatchdayResolvedPresentation(
    val transactionId: String,
    val matchId: String,
    val actionId: String,
    val actionTitle: String,
    val text: String,
    val videoContentUri: String?,
    val videoZipRelativePath: String?,
    val videoDisplayPath: String?,
    val mimeType: String = "video/mp4",
) {
    val hasShareableVideo: Boolean get() = !videoContentUri.isNullOrBlank()
}
