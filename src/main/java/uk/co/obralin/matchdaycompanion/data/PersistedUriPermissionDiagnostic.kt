/*
 * Carries one URI permission's read, write and persisted flags, plus targetsMoviesMatchDay, as
 * immutable data.
 */
package uk.co.obralin.matchdaycompanion.data

data class PersistedUriPermissionDiagnostic(
    val uri: String,
    val isReadPermission: Boolean,
    val isWritePermission: Boolean,
    val isPersisted: Boolean,
    val targetsMoviesMatchDay: Boolean,
)
