/*
 * Holds an imported package's id, import time and list of imported assets.
 */
package uk.co.obralin.matchdaycompanion.data

data class ImportedAssetIndex(
    val packageId: String,
    val importedAt: String,
    val assets: List<ImportedAsset>,
)
