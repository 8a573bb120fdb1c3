package uk.co.obralin.matchdaycompanion.data

/** One MediaStore.Files row matched by display name. */
data class DuplicateFileDiagnosticRow(
    val id: Long,
    val displayName: String,
    val relativePath: String?,
    val dataPath: String?,
    val volumeName: String?,
    val mimeType: String?,
    val isPending: Boolean?,
    val isTrashed: Boolean?,
    val dateAdded: Long?,
    val dateModified: Long?,
    val ownerPackageName: String?,
    val contentUri: String,
)
