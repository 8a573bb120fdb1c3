/*
 * One MediaStore row: its URI, display name and relative path.
 */
package uk.co.obralin.matchdaycompanion.data

data class MediaStoreMediaItem(
    val uri: String,
    val displayName: String,
    val relativePath: String,
)
