/*
 * Groups file paths, explicit and inferred directories, a per-path type map and an optional
 * conflict.
 */
package uk.co.obralin.matchdaycompanion.data

data class FileDirectoryConflictAnalysis(
    val filePaths: Set<String>,
    val directoryPaths: Set<String>,
    val inferredDirectories: Set<String>,
    val allDirectories: Set<String>,
    val pathTypeRegistry: Map<String, String>,
    val conflict: FileDirectoryConflictDetail?,
)
