/*
 * Describes a path whose recorded and incoming types clash, the entry flags seen, and the
 * resulting decision with its reason.
 */
package uk.co.obralin.matchdaycompanion.data

data class FileDirectoryConflictDetail(
    val path: String,
    val existingRecordedType: String,
    val incomingType: String,
    val rawEndsWithSlash: Boolean?,
    val zipEntryIsDirectory: Boolean?,
    val childPathCausedInferredDirectory: Boolean,
    val trailingSlashRemovedBeforeComparison: Boolean,
    val decision: String,
    val reason: String,
)
