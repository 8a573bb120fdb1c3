/*
 * Records whether a duplicate file exists and is readable at its path.
 */
package uk.co.obralin.matchdaycompanion.data

data class DuplicateFilePhysicalCheck(
    val displayName: String,
    val absolutePath: String,
    val exists: Boolean,
    val readable: Boolean,
    val checkOutcome: String,
)
