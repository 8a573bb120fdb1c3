/*
 * Bundles what is known about one conflicting package path at a checkpoint: path sets, plan
 * entries before reclassification, the valid files and directories, and per-entry snapshots.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Both analysis fields default to null, so an input can be built without either analysis.
 */
data class PackageConflictDiagnosisInput(
    val conflictPath: String,
    val checkpoint: PackageConflictCheckpoint,
    val filePaths: Set<String>,
    val directoryPaths: Set<String>,
    val allValidPaths: Set<String>,
    val directoryEntries: Set<String>,
    val entriesBeforeReclassification: List<ZipPlanEntry>,
    val validFiles: List<ZipPlanEntry>,
    val validDirectories: List<ZipPlanEntry>,
    val entrySnapshots: List<ZipPackageConflictInvestigator.EntrySnapshot>,
    val conflictAnalysis: FileDirectoryConflictAnalysis? = null,
    val structureConflictDetail: FileDirectoryConflictDetail? = null
)
