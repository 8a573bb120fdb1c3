/*
 * Bundles one share's identifiers with optional text, video file or content URI, and a MIME type.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import java.io.File

data class MatchdaySharePayload(
    val transactionId: String,
    val matchId: String,
    val actionId: String,
    val text: String?,
    val videoFile: File?,
    val sourceContentUri: String?,
    val mimeType: String,
)
