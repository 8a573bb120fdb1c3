/*
 * Records what a ZIP import does with each entry and path, then writes multi-section text reports
 * when a file/directory conflict check runs, and sends each report as one message to
 * ZipImportTraceLogger. Calling begin() clears earlier data and turns recording on; every record
 * and investigate method returns early until then. The importer feeds raw entry snapshots,
 * accepted plan entries, reclassification results and inferred directories into shared lists in
 * this object. Both report builders read those lists to trace where a conflicting path came from,
 * then end with a final diagnosis that picks one cause from fixed checks.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Investigation-only instrumentation for remote ZIP import path conflicts.
 * Activated via [begin].
 */
object ZipPackageConflictInvestigator {
    /**
     * Written as the first line of the list from appendCopyDiagnosticLines, so those lines can be
     * found in copied diagnostics.
     */
    private const val INVESTIGATION_PREFIX = "CRFCZipConflictInvestigation"

    /**
     * Public copy of ZipEntryInvestigationSnapshot with the same fields, returned by
     * entrySnapshotsForDiagnosis so callers never get the private type.
     */
    data class EntrySnapshot(
        val entryNumber: Int,
        val rawEntryName: String,
        val rawEntryLength: Int,
        val zipEntryIsDirectory: Boolean,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val normalizedPath: String?,
        val classification: String,
    )

    /**
     * One per raw ZIP entry seen by recordZipEntry. rawEntryLength is the character length of the
     * raw name, and normalizedPath is null when normalisation produced no path.
     */
    private data class ZipEntryInvestigationSnapshot(
        val entryNumber: Int,
        val rawEntryName: String,
        val rawEntryLength: Int,
        val zipEntryIsDirectory: Boolean,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val normalizedPath: String?,
        val classification: String,
    )

    /**
     * One step in the decision trace. recordedType is one of "FILE", "DIRECTORY",
     * "INFERRED_DIRECTORY" or "INFO", and the path "(reclassification)" marks a summary event that
     * appendDecisionTrace shows for any path.
     */
    private data class PathRegistrationEvent(
        val path: String,
        val recordedType: String,
        val rawEntryName: String,
        val zipEntryIsDirectory: Boolean,
        val normalisedPath: String,
        val inferredFromChildren: Boolean,
        val childCount: Int,
        val parentPath: String?,
        val reason: String,
    )

    /**
     * Where a path in a registry dump came from, worked out after the fact from the recorded
     * lists. zipEntryIsDirectory is null when neither an accepted entry nor a snapshot has that
     * path.
     */
    private data class PathRegistrySource(
        val rawEntryName: String,
        val zipEntryIsDirectory: Boolean?,
        val normalisedPath: String,
        val inferredFromChildren: Boolean,
        val childCount: Int,
        val parentPath: String?,
    )

    /**
     * Path types built by buildStructurePathTypeMap for the structure report.
     */
    private enum class StructurePathType {
        FILE,
        DIRECTORY,
        CONFLICT,
    }

    /**
     * Set to true by begin(); no method here sets it back to false, so recording goes on until the
     * next begin().
     */
    private var active = false
    /**
     * Filled in the order entries are read; lookups use firstOrNull, so the first entry with a
     * given normalised path wins.
     */
    private val zipEntrySnapshots = mutableListOf<ZipEntryInvestigationSnapshot>()
    /**
     * Read by appendDecisionTrace in the order the events were recorded.
     */
    private val registrationEvents = mutableListOf<PathRegistrationEvent>()
    /**
     * Accepted plan entries as they were before reclassification, used to find the raw name and
     * directory flag behind a normalised path.
     */
    private val entriesBeforeReclassification = mutableListOf<ZipPlanEntry>()

    /**
     * Clears all three lists so a report never mixes entries from an earlier import with the
     * current one.
     */
    fun begin() {
        active = true
        zipEntrySnapshots.clear()
        registrationEvents.clear()
        entriesBeforeReclassification.clear()
    }

    /**
     * Adds a snapshot of one entry, taking its normalised path from the transformation trace and
     * its label from the validation result.
     */
    fun recordZipEntry(
        metadata: ZipEntryMetadata,
        transformation: TransformationTrace,
        validation: ZipPathSecurity.EntryValidation,
    ) {
        if (!active) return
        zipEntrySnapshots.add(
            ZipEntryInvestigationSnapshot(
                entryNumber = metadata.entryNumber,
                rawEntryName = metadata.rawEntryName,
                rawEntryLength = metadata.rawEntryName.length,
                zipEntryIsDirectory = metadata.zipEntryIsDirectory,
                compressedSize = metadata.compressedSize,
                uncompressedSize = metadata.uncompressedSize,
                normalizedPath = transformation.afterPathNormalization,
                classification = classificationLabel(validation),
            ),
        )
    }

    /**
     * Keeps the plan entry for later source lookups and logs a registration event using its
     * normalised path.
     */
    fun recordAcceptedEntry(planEntry: ZipPlanEntry) {
        if (!active) return

        entriesBeforeReclassification.add(planEntry)

        // Only planEntry.isDirectory sets the type; the raw name only picks which reason text is
        // shown.
        val recordedType = if (planEntry.isDirectory) "DIRECTORY" else "FILE"
        val reason = if (planEntry.isDirectory) {
            // A directory entry whose raw name ends in '/' gets the first text, and any other
            // directory entry gets the second.
            when {
                planEntry.rawEntryName.endsWith("/") -> "ZipEntry.isDirectory == true or raw entry ends with '/'"
                else -> "Classified as directory after validation"
            }
        } else {
            "ZipEntry.isDirectory == false and raw entry has no trailing slash"
        }

        // A direct entry is never marked as inferred, so its child count is 0.
        registrationEvents.add(
            PathRegistrationEvent(
                path = planEntry.normalizedPath,
                recordedType = recordedType,
                rawEntryName = planEntry.rawEntryName,
                zipEntryIsDirectory = planEntry.isDirectory,
                normalisedPath = planEntry.normalizedPath,
                inferredFromChildren = false,
                childCount = 0,
                parentPath = parentPath(planEntry.normalizedPath),
                reason = reason,
            ),
        )
    }

    /**
     * Works out which paths reclassification moved out of the file list and records each one as
     * now being a DIRECTORY, then adds a summary event.
     */
    fun recordReclassification(
        filesBefore: List<String>,
        directoriesBefore: List<String>,
        filesAfter: List<String>,
        directoriesAfter: List<String>,
    ) {
        if (!active) return

        // List minus set. For example, filesBefore [away-kit, away-kit/home.png] and filesAfter
        // [away-kit/home.png] give moved = [away-kit].
        val moved = filesBefore - filesAfter.toSet()
        moved.forEach { path ->
            val sourceEntry = entriesBeforeReclassification.firstOrNull {
                // Only non-directory entries are checked, because a moved path was listed as a
                // file before.
                it.normalizedPath == path && !it.isDirectory
            }
            // If no accepted entry matches, the path itself is used as the raw name and the
            // directory flag defaults to false.
            val rawEntryName = sourceEntry?.rawEntryName ?: path
            val zipEntryIsDirectory = sourceEntry?.isDirectory ?: false
            // Counts earlier file paths below this one. In the example above, away-kit/home.png
            // gives a count of 1.
            val childCount = filesBefore.count { candidate ->
                candidate.startsWith("$path/")
            }
            registrationEvents.add(
                PathRegistrationEvent(
                    path = path,
                    recordedType = "DIRECTORY",
                    rawEntryName = rawEntryName,
                    zipEntryIsDirectory = zipEntryIsDirectory,
                    normalisedPath = path,
                    inferredFromChildren = true,
                    childCount = childCount,
                    parentPath = parentPath(path),
                    reason = "Reclassified from FILE to DIRECTORY because child paths exist",
                ),
            )
        }

        // Always added, even when nothing moved. The rawEntryName and normalisedPath fields carry
        // the before and after lists, and childCount holds the number of moved paths.
        registrationEvents.add(
            PathRegistrationEvent(
                path = "(reclassification)",
                recordedType = "INFO",
                rawEntryName = "filesBefore=$filesBefore directoriesBefore=$directoriesBefore",
                zipEntryIsDirectory = false,
                normalisedPath = "filesAfter=$filesAfter directoriesAfter=$directoriesAfter",
                inferredFromChildren = false,
                childCount = moved.size,
                parentPath = null,
                reason = "Directory marker reclassification completed",
            ),
        )
    }

    /**
     * Logs a directory that exists only because child file paths sit under it; there is no raw
     * entry, so "(inferred)" is shown in its place.
     */
    fun recordInferredDirectory(path: String, childCount: Int) {
        if (!active) return
        registrationEvents.add(
            PathRegistrationEvent(
                path = path,
                recordedType = "INFERRED_DIRECTORY",
                rawEntryName = "(inferred)",
                zipEntryIsDirectory = false,
                normalisedPath = path,
                inferredFromChildren = true,
                childCount = childCount,
                parentPath = parentPath(path),
                reason = "Parent inferred from child file paths",
            ),
        )
    }

    /**
     * Builds and logs a report from the detect checkpoint; a null conflictPath still produces a
     * full report that says no conflict was found.
     */
    fun investigateDetectFileDirectoryConflict(
        conflictPath: String?,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        analysis: FileDirectoryConflictAnalysis,
    ) {
        if (!active) return
        val report = buildDetectFileDirectoryConflictReport(
            conflictPath = conflictPath,
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            analysis = analysis,
            checkpoint = "ZipPathSecurity.detectFileDirectoryConflict",
        )
        logInvestigation(report)
    }

    /**
     * Rebuilds a path type map and the inferred directories from the given sets, then builds and
     * logs the structure report.
     */
    fun investigatePackageStructureConflict(
        conflictPath: String?,
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
    ) {
        if (!active) return
        val structureTypes = buildStructurePathTypeMap(entryPaths, directoryEntries)
        // Passed on to the report as the inferred set and used for the "Directory inferred from
        // children" line.
        val inferredDirectories = ZipPathSecurity.inferDirectories(filePaths)
        val report = buildPackageStructureConflictReport(
            conflictPath = conflictPath,
            entryPaths = entryPaths,
            directoryEntries = directoryEntries,
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            inferredDirectories = inferredDirectories,
            pathTypes = structureTypes,
            checkpoint = "PackageStructureValidator.buildPathTypeMap",
        )
        logInvestigation(report)
    }

    /**
     * Returns nothing when inactive. When active it always starts with the prefix line, followed
     * by one "raw -> classification" line for each snapshot whose raw or normalised name starts
     * with away-kit.
     */
    fun appendCopyDiagnosticLines(): List<String> {
        if (!active) return emptyList()
        val lines = mutableListOf<String>()
        lines.add(INVESTIGATION_PREFIX)
        zipEntrySnapshots
            .filter { it.rawEntryName.startsWith("away-kit") || it.normalizedPath?.startsWith("away-kit") == true }
            .forEach { entry ->
                lines.add("${entry.rawEntryName} -> ${entry.classification}")
            }
        return lines
    }

    /**
     * Not gated by active, so it returns whatever snapshots the current list holds, in the order
     * they were recorded.
     */
    fun entrySnapshotsForDiagnosis(): List<EntrySnapshot> = zipEntrySnapshots.map { entry ->
        EntrySnapshot(
            entryNumber = entry.entryNumber,
            rawEntryName = entry.rawEntryName,
            rawEntryLength = entry.rawEntryLength,
            zipEntryIsDirectory = entry.zipEntryIsDirectory,
            compressedSize = entry.compressedSize,
            uncompressedSize = entry.uncompressedSize,
            normalizedPath = entry.normalizedPath,
            classification = entry.classification,
        )
    }

    /**
     * Section order: registry dump from analysis.pathTypeRegistry, child analysis and decision
     * trace for away-kit, conflict analysis, then the final diagnosis.
     */
    private fun buildDetectFileDirectoryConflictReport(
        conflictPath: String?,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        analysis: FileDirectoryConflictAnalysis,
        checkpoint: String,
    ): String = buildString {
        appendLine("========== PATH REGISTRY DUMP ($checkpoint) ==========")
        appendRegistryDump(
            registry = analysis.pathTypeRegistry,
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            inferredDirectories = analysis.inferredDirectories,
        )
        appendLine()
        appendChildAnalysis("away-kit")
        appendLine()
        appendDecisionTrace("away-kit")
        appendLine()
        if (conflictPath != null) {
            // appendConflictAnalysisBlock writes nothing at all, not even its header, when
            // analysis.conflict is null.
            appendConflictAnalysisBlock(conflictPath, analysis, checkpoint)
        } else {
            appendLine("========== CONFLICT ANALYSIS ==========")
            appendLine("No conflict detected at this checkpoint.")
        }
        appendLine()
        // The detect report fills both conflictPath and detectConflictPath and passes no structure
        // path with an empty type map, so structureFailed stays false here.
        appendFinalDiagnosis(
            conflictPath = conflictPath,
            detectConflictPath = conflictPath,
            structureConflictPath = null,
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            analysis = analysis,
            structurePathTypes = emptyMap(),
            failingCheckpoint = if (conflictPath != null) checkpoint else null,
        )
    }

    /**
     * Same order as the detect report, but the dump lists the raw input sets and then one entry
     * per path in the rebuilt type map.
     */
    private fun buildPackageStructureConflictReport(
        conflictPath: String?,
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        inferredDirectories: Set<String>,
        pathTypes: Map<String, StructurePathType>,
        checkpoint: String,
    ): String = buildString {
        appendLine("========== PATH REGISTRY DUMP ($checkpoint) ==========")
        appendLine("entryPaths: ${entryPaths.sorted()}")
        appendLine("directoryEntries: ${directoryEntries.sorted()}")
        appendLine("filePaths (post-reclassification): ${filePaths.sorted()}")
        appendLine("directoryPaths (post-reclassification): ${directoryPaths.sorted()}")
        appendLine("inferredDirectories: ${inferredDirectories.sorted()}")
        appendLine()
        // Sorted by path so the dump order does not depend on how the map was filled.
        pathTypes.mapValues { structureTypeLabel(it.value) }.entries.sortedBy { it.key }.forEach { (path, type) ->
            val source = sourceForStructurePath(
                path = path,
                entryPaths = entryPaths,
                directoryEntries = directoryEntries,
                filePaths = filePaths,
                directoryPaths = directoryPaths,
            )
            appendPathRegistryEntry(
                path = path,
                recordedType = type,
                source = source,
            )
        }
        appendLine()
        appendChildAnalysis("away-kit")
        appendLine()
        appendDecisionTrace("away-kit")
        appendLine()
        if (conflictPath != null) {
            appendLine("========== CONFLICT ANALYSIS ==========")
            appendLine()
            appendLine("Path:")
            appendLine(conflictPath)
            appendLine()
            // "UNKNOWN" when the conflict path is not a key of the rebuilt map.
            val existingType = pathTypes[conflictPath]
                ?.let { structureTypeLabel(it) }
                ?: "UNKNOWN"
            appendLine("Existing recorded type:")
            appendLine(existingType)
            appendLine()
            appendLine("Incoming recorded type:")
            // The incoming type here, the REJECT decision and the "Trailing slash removed" value
            // are fixed text and are not read from any input.
            appendLine("FILE")
            appendLine()
            // Looks for an accepted entry first, then a raw snapshot, then uses the path itself;
            // any entry type counts here.
            val sourceEntry = entriesBeforeReclassification.firstOrNull {
                it.normalizedPath == conflictPath
            }
            val snapshot = zipEntrySnapshots.firstOrNull { it.normalizedPath == conflictPath }
            val rawEntryName = sourceEntry?.rawEntryName
                ?: snapshot?.rawEntryName
                ?: conflictPath
            appendLine("Raw entry responsible:")
            appendLine(wrap(rawEntryName))
            appendLine()
            appendLine("ZipEntry.isDirectory:")
            appendLine(
                sourceEntry?.isDirectory?.toString()
                    ?: snapshot?.zipEntryIsDirectory?.toString()
                    ?: "unknown",
            )
            appendLine()
            appendLine("Normalised path:")
            appendLine(conflictPath)
            appendLine()
            appendLine("Child entries:")
            appendLine()
            childPaths(conflictPath).forEach { appendLine(it) }
            appendLine()
            appendLine("Directory inferred from children:")
            // Checks membership in the inferredDirectories passed in, which come from
            // ZipPathSecurity.inferDirectories(filePaths).
            appendLine((conflictPath in inferredDirectories).toString())
            appendLine()
            appendLine("Trailing slash removed:")
            appendLine("true")
            appendLine()
            appendLine("entryPaths contains path as directory listing:")
            appendLine((conflictPath in directoryPaths).toString())
            appendLine()
            appendLine("entryPaths also lists same path for FILE assignment:")
            appendLine((conflictPath in entryPaths).toString())
            appendLine()
            appendLine("Decision:")
            appendLine("REJECT")
            appendLine()
            appendLine("Reason:")
            appendLine("File/directory path conflict")
            appendLine()
            appendLine("Checkpoint:")
            appendLine(checkpoint)
        } else {
            appendLine("========== CONFLICT ANALYSIS ==========")
            appendLine("No conflict detected at this checkpoint.")
        }
        appendLine()
        // No analysis object is passed, so the final diagnosis branch that tests analysis.conflict
        // cannot be chosen from this report.
        appendFinalDiagnosis(
            conflictPath = conflictPath,
            detectConflictPath = null,
            structureConflictPath = conflictPath,
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            analysis = null,
            structurePathTypes = pathTypes,
            failingCheckpoint = if (conflictPath != null) checkpoint else null,
        )
    }

    /**
     * Writes one registry entry per path in analysis.pathTypeRegistry, sorted by path, using the
     * type string exactly as recorded there.
     */
    private fun StringBuilder.appendRegistryDump(
        registry: Map<String, String>,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        inferredDirectories: Set<String>,
    ) {
        registry.entries.sortedBy { it.key }.forEach { (path, type) ->
            val source = sourceForDetectPath(
                path = path,
                filePaths = filePaths,
                directoryPaths = directoryPaths,
                inferredDirectories = inferredDirectories,
            )
            appendPathRegistryEntry(path = path, recordedType = type, source = source)
        }
    }

    /**
     * Writes a fixed block of label and value lines ending in "---". Raw names are passed through
     * wrap so that empty strings or strings with whitespace can be seen in the log.
     */
    private fun StringBuilder.appendPathRegistryEntry(
        path: String,
        recordedType: String,
        source: PathRegistrySource,
    ) {
        appendLine("Path:")
        appendLine(path)
        appendLine("Recorded type:")
        appendLine(recordedType)
        appendLine("Created from raw ZIP entry:")
        appendLine(wrap(source.rawEntryName))
        appendLine("ZipEntry.isDirectory:")
        // "n/a" when no accepted entry or snapshot had this path.
        appendLine(source.zipEntryIsDirectory?.toString() ?: "n/a")
        appendLine("Normalised path:")
        appendLine(source.normalisedPath)
        appendLine("Was inferred from child entries:")
        appendLine(source.inferredFromChildren.toString())
        appendLine("Child count:")
        appendLine(source.childCount.toString())
        appendLine("Parent path:")
        // A path with no '/' after index 0 has no parent and is shown as "(package root)".
        appendLine(source.parentPath ?: "(package root)")
        appendLine("---")
    }

    /**
     * Lists every snapshot whose raw or normalised name starts with the prefix. This is a plain
     * string prefix test, so names such as away-kit2/x also match.
     */
    private fun StringBuilder.appendChildAnalysis(prefix: String) {
        appendLine("========== CHILD ANALYSIS ($prefix) ==========")
        val matching = zipEntrySnapshots.filter {
            it.rawEntryName.startsWith(prefix) || it.normalizedPath?.startsWith(prefix) == true
        }
        if (matching.isEmpty()) {
            appendLine("(no matching ZIP entries recorded)")
            return
        }
        matching.forEach { entry ->
            appendLine("Raw entry:")
            appendLine(wrap(entry.rawEntryName))
            appendLine("Raw length:")
            appendLine(entry.rawEntryLength.toString())
            appendLine("ZipEntry.isDirectory:")
            appendLine(entry.zipEntryIsDirectory.toString())
            appendLine("Compressed size:")
            appendLine(entry.compressedSize.toString())
            appendLine("Uncompressed size:")
            appendLine(entry.uncompressedSize.toString())
            appendLine("Normalised path:")
            appendLine(entry.normalizedPath ?: "(none)")
            appendLine("Importer classification:")
            appendLine(entry.classification)
            appendLine("---")
        }
    }

    /**
     * Shows events for this exact path plus every "(reclassification)" summary, in recording
     * order.
     */
    private fun StringBuilder.appendDecisionTrace(path: String) {
        appendLine("========== DECISION TRACE ($path) ==========")
        val events = registrationEvents.filter {
            it.path == path || it.path == "(reclassification)"
        }
        if (events.isEmpty()) {
            appendLine("(no registration events recorded for $path)")
            return
        }
        events.forEach { event ->
            appendLine("Register:")
            appendLine()
            appendLine("Raw:")
            appendLine(wrap(event.rawEntryName))
            appendLine()
            appendLine("Recorded as:")
            appendLine(event.recordedType)
            appendLine()
            appendLine("Reason:")
            appendLine(event.reason)
            // The child count only appears for events created from child paths.
            if (event.inferredFromChildren) {
                appendLine("Child count: ${event.childCount}")
            }
            appendLine("---")
        }
    }

    /**
     * Fills the conflict section from analysis.conflict and looks up the responsible raw entry
     * among accepted entries.
     */
    private fun StringBuilder.appendConflictAnalysisBlock(
        conflictPath: String,
        analysis: FileDirectoryConflictAnalysis,
        checkpoint: String,
    ) {
        val conflict = analysis.conflict ?: return
        appendLine("========== CONFLICT ANALYSIS ==========")
        appendLine()
        appendLine("Path:")
        appendLine(conflictPath)
        appendLine()
        appendLine("Existing recorded type:")
        appendLine(conflict.existingRecordedType)
        appendLine()
        appendLine("Incoming recorded type:")
        appendLine(conflict.incomingType)
        appendLine()
        // Prefers a non-directory entry with this path, since that is the file side of the
        // conflict, and falls back to any entry with the path.
        val sourceEntry = entriesBeforeReclassification.firstOrNull {
            it.normalizedPath == conflictPath && !it.isDirectory
        } ?: entriesBeforeReclassification.firstOrNull { it.normalizedPath == conflictPath }
        val rawEntryName = sourceEntry?.rawEntryName ?: conflictPath
        appendLine("Raw entry responsible:")
        appendLine(wrap(rawEntryName))
        appendLine()
        appendLine("ZipEntry.isDirectory:")
        appendLine(conflict.zipEntryIsDirectory?.toString() ?: "unknown")
        appendLine()
        appendLine("Normalised path:")
        appendLine(conflictPath)
        appendLine()
        appendLine("Child entries:")
        appendLine()
        childPaths(conflictPath).forEach { appendLine(it) }
        appendLine()
        appendLine("Directory inferred from children:")
        appendLine(conflict.childPathCausedInferredDirectory.toString())
        appendLine()
        appendLine("Trailing slash removed:")
        appendLine(conflict.trailingSlashRemovedBeforeComparison.toString())
        appendLine()
        appendLine("Decision:")
        appendLine(conflict.decision)
        appendLine()
        appendLine("Reason:")
        appendLine(conflict.reason)
        appendLine()
        appendLine("Checkpoint:")
        appendLine(checkpoint)
    }

    /**
     * Sorts the situation into one cause from flags computed over accepted entries and the lists
     * after reclassification, then adds the checkpoint and a ZIP validity note.
     */
    private fun StringBuilder.appendFinalDiagnosis(
        conflictPath: String?,
        detectConflictPath: String?,
        structureConflictPath: String?,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        analysis: FileDirectoryConflictAnalysis?,
        structurePathTypes: Map<String, StructurePathType>,
        failingCheckpoint: String?,
    ) {
        appendLine("========== FINAL DIAGNOSIS ==========")
        appendLine()
        appendLine("Final diagnosis:")
        appendLine()
        // With no conflict path, only a short note is written, without the checkpoint or validity
        // lines.
        if (conflictPath == null && detectConflictPath == null && structureConflictPath == null) {
            appendLine("No file/directory conflict was detected at investigation checkpoints.")
            return
        }

        // The check above ensures at least one of the three is non-null, so the away-kit fallback
        // is not reached.
        val path = conflictPath ?: detectConflictPath ?: structureConflictPath ?: "away-kit"
        // bareFileEntry is a file entry with this path, slashDirectoryEntry is a directory entry
        // whose raw name ends in '/', and bareDirectoryMarker is a directory entry without that
        // slash.
        val bareFileEntry = entriesBeforeReclassification.any {
            it.normalizedPath == path && !it.isDirectory
        }
        val slashDirectoryEntry = entriesBeforeReclassification.any {
            it.normalizedPath == path && it.isDirectory && it.rawEntryName.endsWith("/")
        }
        val bareDirectoryMarker = entriesBeforeReclassification.any {
            it.normalizedPath == path && it.isDirectory && !it.rawEntryName.endsWith("/")
        }
        // Uses raw names, so a raw entry equal to the path itself also counts and makes this list
        // non-empty.
        val childEntries = childPaths(path)
        val inFilePathsAfter = path in filePaths
        val inDirectoryPathsAfter = path in directoryPaths
        val detectFailed = detectConflictPath != null
        // True if the structure report passed a path, or if the type map labels this path
        // CONFLICT.
        val structureFailed = structureConflictPath != null ||
            (structurePathTypes[path] == StructurePathType.CONFLICT)
        // A plain string match against the checkpoint name that
        // buildPackageStructureConflictReport passes in.
        val structureValidatorRegressed = failingCheckpoint == "PackageStructureValidator.buildPathTypeMap"

        // The first matching branch wins. For example, raw entries "away-kit" (file) and
        // "away-kit/" (directory) that both normalise to away-kit, plus a structure failure after
        // reclassification moved away-kit to directoryPaths only, pick the second branch.
        when {
            bareFileEntry && slashDirectoryEntry &&
                inFilePathsAfter && inDirectoryPathsAfter -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine("[X] ZIP genuinely contains both")
                appendLine("    away-kit")
                appendLine("and")
                appendLine("    away-kit/")
                appendLine()
                appendLine("Reclassification did not remove the bare file entry from filePaths before conflict detection.")
            }

            // Same raw entries, but reclassification took the path out of filePaths and the
            // structure check still failed.
            bareFileEntry && slashDirectoryEntry && !inFilePathsAfter &&
                inDirectoryPathsAfter && structureFailed -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine("[ ] ZIP genuinely contains both away-kit and away-kit/ (reclassification resolved filePaths)")
                appendLine("[ ] Importer stripped trailing slash and later treated the directory marker as a file.")
                appendLine(
                    "[X] PackageStructureValidator.buildPathTypeMap marks paths in entryPaths as FILE even when those same paths were already registered as DIRECTORY via directoryEntries. " +
                        "entryPaths intentionally includes directoryPaths, so explicit directories such as '$path' are always promoted to CONFLICT.",
                )
                appendLine("[ ] Another cause")
            }

            // Only the detect report supplies analysis, so only it can reach this branch.
            detectFailed && analysis?.conflict?.childPathCausedInferredDirectory == true -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine("[ ] ZIP genuinely contains both away-kit and away-kit/")
                appendLine("[ ] Importer stripped trailing slash and later treated the directory marker as a file.")
                appendLine(
                    "[X] Parent inference incorrectly conflicts with explicit directory entry at " +
                        "ZipPathSecurity.detectFileDirectoryConflict.",
                )
                appendLine("[ ] Another cause")
            }

            // A bare file entry with no slash form that was moved out of the file list, with raw
            // names at or under the path.
            bareFileEntry && !slashDirectoryEntry && childEntries.isNotEmpty() && !inFilePathsAfter -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine(
                    "[X] ZIP contains bare path '$path' (ZipEntry.isDirectory=false) alongside child paths " +
                        "${childEntries.joinToString()}. Reclassification moved it to directories, but a later validator still conflicts.",
                )
            }

            // Any remaining structure failure raised at the PackageStructureValidator checkpoint.
            structureFailed && structureValidatorRegressed -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine("[ ] ZIP genuinely contains both away-kit and away-kit/")
                appendLine("[ ] Importer stripped trailing slash and later treated the directory marker as a file.")
                appendLine(
                    "[X] PackageStructureValidator.buildPathTypeMap conflicts because entryPaths contains '$path' from directoryPaths while " +
                        "directoryEntries also lists '$path' as DIRECTORY.",
                )
            }

            else -> {
                appendLine("Conflict caused because:")
                appendLine()
                appendLine("[ ] ZIP genuinely contains both away-kit and away-kit/")
                appendLine("[ ] Importer stripped trailing slash and later treated the directory marker as a file.")
                appendLine("[ ] Parent inference incorrectly conflicts with explicit directory entry.")
                appendLine("[X] Another cause:")
                // For any other case, the raw flags are written out so the cause can be worked out
                // by hand.
                appendLine("Failing checkpoint: ${failingCheckpoint ?: "unknown"}")
                appendLine(
                    "bareFile=$bareFileEntry slashDirectory=$slashDirectoryEntry bareDirectoryMarker=$bareDirectoryMarker",
                )
                appendLine(
                    "inFilePathsAfter=$inFilePathsAfter inDirectoryPathsAfter=$inDirectoryPathsAfter",
                )
                appendLine("detectFailed=$detectFailed structureFailed=$structureFailed")
            }
        }

        appendLine()
        appendLine("Failing checkpoint:")
        appendLine(failingCheckpoint ?: "none")
        appendLine()
        appendLine("ZIP validity assessment:")
        // This note depends only on the accepted entries and the child list, not on which branch
        // was chosen above.
        appendLine(
            when {
                bareFileEntry && slashDirectoryEntry ->
                    "ZIP contains both a bare '$path' file entry and a '$path/' directory entry. " +
                        "This is common ZIP tooling behaviour and is not inherently invalid."

                childEntries.isNotEmpty() && !bareFileEntry ->
                    "ZIP contains child paths under '$path' without a bare '$path' file entry after inspection."

                else -> "See child analysis and decision trace above."
            },
        )
    }

    /**
     * Raw entry names equal to the prefix or under "prefix/", with duplicates removed and sorted.
     * Unlike appendChildAnalysis, away-kit2 does not match here.
     */
    private fun childPaths(prefix: String): List<String> = zipEntrySnapshots
        .map { it.rawEntryName }
        .filter { it == prefix || it.startsWith("$prefix/") }
        .distinct()
        .sorted()

    /**
     * Finds the provenance of a registry path: raw name from an accepted entry, then a snapshot,
     * then the path itself. The path counts as inferred only if it is in the inferred set and not
     * an explicit directory.
     */
    private fun sourceForDetectPath(
        path: String,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
        inferredDirectories: Set<String>,
    ): PathRegistrySource {
        val sourceEntry = entriesBeforeReclassification
            .firstOrNull { it.normalizedPath == path }
        val snapshot = zipEntrySnapshots.firstOrNull { it.normalizedPath == path }
        val inferred = path in inferredDirectories && path !in directoryPaths
        // Counts every snapshot at any depth below the path. For example, away-kit/a.png and
        // away-kit/b/c.png give 2.
        val childCount = zipEntrySnapshots.count { it.normalizedPath?.startsWith("$path/") == true }
        return PathRegistrySource(
            rawEntryName = sourceEntry?.rawEntryName ?: snapshot?.rawEntryName ?: path,
            zipEntryIsDirectory = sourceEntry?.isDirectory ?: snapshot?.zipEntryIsDirectory,
            normalisedPath = path,
            inferredFromChildren = inferred,
            childCount = childCount,
            parentPath = parentPath(path),
        )
    }

    /**
     * Same lookup as sourceForDetectPath, but it calls inferDirectories again on every call
     * instead of taking a precomputed set.
     */
    private fun sourceForStructurePath(
        path: String,
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
        filePaths: Set<String>,
        directoryPaths: Set<String>,
    ): PathRegistrySource {
        val sourceEntry = entriesBeforeReclassification
            .firstOrNull { it.normalizedPath == path }
        val snapshot = zipEntrySnapshots.firstOrNull { it.normalizedPath == path }
        val inferred = path in ZipPathSecurity.inferDirectories(filePaths) && path !in directoryPaths
        val childCount = zipEntrySnapshots.count { it.normalizedPath?.startsWith("$path/") == true }
        return PathRegistrySource(
            rawEntryName = sourceEntry?.rawEntryName
                ?: snapshot?.rawEntryName
                ?: path,
            zipEntryIsDirectory = sourceEntry?.isDirectory ?: snapshot?.zipEntryIsDirectory,
            normalisedPath = path,
            inferredFromChildren = inferred,
            childCount = childCount,
            parentPath = parentPath(path),
        )
    }

    /**
     * directoryEntries are set first, so a path in both sets stays DIRECTORY. For example,
     * directoryEntries {away-kit} and entryPaths {away-kit, away-kit/a.png} give
     * away-kit=DIRECTORY and away-kit/a.png=FILE.
     */
    private fun buildStructurePathTypeMap(
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
    ): Map<String, StructurePathType> {
        val types = mutableMapOf<String, StructurePathType>()
        directoryEntries.forEach { path ->
            types[path] = StructurePathType.DIRECTORY
        }
        entryPaths.forEach { path ->
            val existing = types[path]
            when {
                // A path seen only in entryPaths becomes FILE, and a path already marked FILE is
                // simply set to FILE again.
                existing == null -> types[path] = StructurePathType.FILE
                existing == StructurePathType.DIRECTORY -> {
                    // Already a directory listing; FILE listing in entryPaths is not a conflict.
                }

                else -> types[path] = StructurePathType.FILE
            }
        }
        return types
    }

    /**
     * Turns the enum into the text used in the dump and the conflict section.
     */
    private fun structureTypeLabel(type: StructurePathType): String = when (type) {
        StructurePathType.FILE -> "FILE"
        StructurePathType.DIRECTORY -> "DIRECTORY"
        StructurePathType.CONFLICT -> "CONFLICT"
    }

    /**
     * Turns a validation result into the text shown under "Importer classification". An unsafe
     * result includes the reason's user message.
     */
    private fun classificationLabel(validation: ZipPathSecurity.EntryValidation): String = when (validation) {
        is ZipPathSecurity.EntryValidation.Valid ->
            if (validation.isDirectory) "DIRECTORY" else "FILE"

        is ZipPathSecurity.EntryValidation.Unsafe ->
            "UNSAFE (${validation.reason.userMessage})"

        is ZipPathSecurity.EntryValidation.IgnoredMetadata ->
            "METADATA (ignored)"
    }

    /**
     * Returns the text before the last '/'. For example, "a/b/c" gives "a/b", while "a" or "/a"
     * (slash at index 0) gives null.
     */
    private fun parentPath(normalizedPath: String): String? {
        val slash = normalizedPath.lastIndexOf('/')
        if (slash <= 0) return null
        return normalizedPath.substring(0, slash)
    }

    /**
     * Uses the trace logger's own marker format so raw names look the same in every log.
     */
    private fun wrap(value: String): String = ZipImportTraceLogger.wrapMarker(value)

    /**
     * Passes the whole multi-line report as a single error message.
     */
    private fun logInvestigation(message: String) {
        ZipImportTraceLogger.logErrorMessage(message)
    }
}
