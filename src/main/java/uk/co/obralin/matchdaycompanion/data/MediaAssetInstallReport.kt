/*
 * Describes the outcome of installing one asset. The chosen and final URIs are nullable strings,
 * and the operation is a MediaAssetInstallOperation.
 */
package uk.co.obralin.matchdaycompanion.data

data class MediaAssetInstallReport(
    val logicalPath: String,
    val existingMatchCount: Int,
    val chosenExistingUri: String?,
    val operation: MediaAssetInstallOperation,
    val finalUri: String?,
    val duplicateCleanupCount: Int,
)
