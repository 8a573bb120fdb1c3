/*
 * Pairs a zip entry's raw name with its normalized path and directory flag.
 */
package uk.co.obralin.matchdaycompanion.data

data class ZipPlanEntry(
    val rawEntryName: String,
    val normalizedPath: String,
    val isDirectory: Boolean,
)
