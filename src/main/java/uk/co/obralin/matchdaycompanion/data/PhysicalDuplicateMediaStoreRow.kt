/*
 * Holds one MediaStore row, where id, display name and content URI are always present and the
 * other columns may be null.
 */
package uk.co.obralin.matchdaycompanion.data

data class PhysicalDuplicateMediaStoreRow(
    val id: Long,
    val displayName: String,
    val relativePath: String?,
    val mimeType: String?,
    val ownerPackageName: String?,
    val volumeName: String?,
    val contentUri: String,
)
