/*
 * Holds one zip entry's raw name, sizes and directory flag with its classification, and optionally
 * a later path type and reclassification.
 */
package uk.co.obralin.matchdaycompanion.data

data class InspectedZipEntryRecord(
    val entryNumber: Int,
    val rawEntryName: String,
    val rawEntryLength: Int,
    val zipEntryIsDirectory: Boolean,
    val compressedSize: Long,
    val uncompressedSize: Long,
    val classification: String,
    val normalizedPath: String?,
    val registeredPathType: String? = null,
    val classificationAfterReclassification: String? = null,
)
