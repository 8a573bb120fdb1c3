/*
 * Holds an entry name at each cleanup stage, its slash and directory flags, the final directory
 * classification, and step notes.
 */
package uk.co.obralin.matchdaycompanion.data

data class TransformationTrace(
    val raw: String,
    val afterSlashNormalization: String,
    val afterTrailingSlashRemoval: String,
    val afterPathNormalization: String?,
    val rawEndsWithSlash: Boolean,
    val zipEntryIsDirectory: Boolean,
    val classifiedAsDirectory: Boolean,
    val steps: List<String>,
)
