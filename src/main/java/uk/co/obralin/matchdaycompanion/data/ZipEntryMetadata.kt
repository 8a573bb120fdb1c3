/*
 * Immutable value record describing one entry read from a zip archive.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Equality, hashing and copy come from the data class and cover every field, thread name included.
 */
data class ZipEntryMetadata(
    val entryNumber: Int,
    val rawEntryName: String,
    val zipEntryIsDirectory: Boolean,
    val compressedSize: Long,
    val uncompressedSize: Long,
    val crc: Long,
    val comment: String?,
    val method: Int,
    val threadName: String,
)
