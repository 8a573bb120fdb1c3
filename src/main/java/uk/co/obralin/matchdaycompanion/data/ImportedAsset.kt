/*
 * Records one imported file by its relative path, media type, optional storage locations, display
 * name and import time.
 */
package uk.co.obralin.matchdaycompanion.data

data class ImportedAsset(
    val relativePath: String,
    val mediaType: AssetMediaType,
    val contentUri: String? = null,
    val privatePath: String? = null,
    val displayName: String,
    val importedAt: String
)
