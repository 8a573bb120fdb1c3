/*
 * Bundles the name, path, MIME type and pending flag describing one MediaStore row.
 */
package uk.co.obralin.matchdaycompanion.data

data class MediaStoreInsertRequest(
    val displayName: String,
    val relativePath: String,
    val mimeType: String,
    val pending: Boolean,
)
