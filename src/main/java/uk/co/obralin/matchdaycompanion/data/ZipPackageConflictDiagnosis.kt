/*
 * Turns the recorded state of a ZIP import into a text diagnosis of why one path was registered as
 * both a file and a directory, at either of the two checkpoints. build narrows the entry
 * snapshots, the plan entries from before reclassification and the path sets down to the conflict
 * path and its descendants. From those it derives presence flags, registry rows, the two
 * conflicting participants, a boolean decision and one conclusion line, and most of these steps
 * branch on the checkpoint. The results fill a multi-section log block and a short user appendix,
 * returned together. The object keeps no mutable state, so calls do not affect each other.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log

/**
 * Logs a file/directory conflict diagnosis to Logcat (tag [TAG]) for both checkpoints,
 * then returns a short appendix for the user-facing error message.
 */
object ZipPackageConflictDiagnosis {

    /**
     * Kept public so callers can filter Logcat for the same tag that this object logs under.
     */
    const val TAG = "CRFCZipImport"

    /**
     * Convenience entry point: runs build, writes the full block at error level, and returns only
     * the short text meant to be appended to the message the user sees.
     */
    fun logAndBuildUserAppendix(input: PackageConflictDiagnosisInput): String {
        val result = build(input)
        Log.e(TAG, result.logBlock)
        return result.userAppendix
    }

    /**
     * Pure computation with no logging, so it can be called directly when the caller wants the
     * conclusion or both source strings without writing to Logcat.
     */
    fun build(input: PackageConflictDiagnosisInput): PackageConflictDiagnosisResult {
        val conflictPath = input.conflictPath
        // Directories implied by file paths, for example "kit" from "kit/a.png"; used below to
        // tell inferred directories apart from explicit ones.
        val inferredDirectories = ZipPathSecurity.inferDirectories(input.filePaths)

        // Matching on "$conflictPath/" rather than a bare prefix keeps siblings out: for
        // "away/kit" it keeps "away/kit/a.png" but not "away/kitbag". A null normalised path fails
        // the safe-call check and is not matched.
        val snapshotsForConflict = input.entrySnapshots.filter { s ->
            s.rawEntryName == conflictPath ||
                s.rawEntryName.startsWith("$conflictPath/") ||
                s.normalizedPath == conflictPath ||
                s.normalizedPath?.startsWith("$conflictPath/") == true
        }
        // The same filter as above over the accepted plan entries; here both paths are non-null,
        // so no safe call is needed.
        val acceptedForConflict = input.entriesBeforeReclassification.filter { e ->
            e.normalizedPath == conflictPath ||
                e.normalizedPath.startsWith("$conflictPath/") ||
                e.rawEntryName == conflictPath ||
                e.rawEntryName.startsWith("$conflictPath/")
        }

        // Sorted so the list of child paths in the log has a stable order between runs.
        val childEntries = input.filePaths
            .filter { it.startsWith("$conflictPath/") }
            .sorted()

        // The path counts as an explicit directory if the directory set names it or an accepted
        // entry at that exact path is flagged as a directory.
        val explicitDirectoryPresent = conflictPath in input.directoryPaths ||
            acceptedForConflict.any { it.normalizedPath == conflictPath && it.isDirectory }
        val bareFilePresent = acceptedForConflict.any {
            it.normalizedPath == conflictPath && !it.isDirectory
        }
        // Only direct or deeper descendants found in filePaths count as children; descendants that
        // appear only in directoryPaths do not.
        val childEntriesPresent = childEntries.isNotEmpty()
        // True only when the directory exists purely because of its children, for example "kit"
        // inferred from "kit/a.png" with no "kit" in directoryPaths.
        val directoryInferredFromChildren = conflictPath in inferredDirectories &&
            conflictPath !in input.directoryPaths

        // Detects a raw name such as "kit/" whose normalised form is "kit". Both sources are
        // checked because a snapshot may exist without a matching accepted entry.
        val trailingSlashRemoved = acceptedForConflict.any {
            it.normalizedPath == conflictPath && it.rawEntryName.endsWith("/")
        } || snapshotsForConflict.any {
            it.normalizedPath == conflictPath && it.rawEntryName.endsWith("/")
        }

        val registry = buildRegistryRecords(input, inferredDirectories)
        val participants = buildParticipants(input, inferredDirectories, acceptedForConflict)
        val booleans = buildBooleanDecision(input, inferredDirectories)
        // The flags are computed once and passed in, so the conclusion and the logged flags always
        // agree.
        val conclusion = computeConclusion(
            input = input,
            bareFilePresent = bareFilePresent,
            explicitDirectoryPresent = explicitDirectoryPresent,
            childEntriesPresent = childEntriesPresent,
            directoryInferredFromChildren = directoryInferredFromChildren,
            booleans = booleans
        )

        val logBlock = buildString {
            appendLine("========== ACTUAL FILE/DIRECTORY CONFLICT DIAGNOSIS ==========")
            appendLine("Checkpoint: ${input.checkpoint.name}")
            appendLine()
            appendLine("--- Complete source-entry list ---")
            // The message appears only when neither source list matched the conflict path at all.
            if (snapshotsForConflict.isEmpty() && acceptedForConflict.isEmpty()) {
                appendLine("(no recorded away-kit entries)")
            } else {
                // Keys carry a different prefix for each source, so an entry present in both lists
                // is printed once from each. The set only removes repeats within a single list.
                val seen = linkedSetOf<String>()
                snapshotsForConflict.forEach { s ->
                    val key = "snapshot:${s.entryNumber}:${s.rawEntryName}"
                    if (!seen.add(key)) return@forEach
                    appendSourceEntryFromSnapshot(this, s, acceptedForConflict, input)
                }
                acceptedForConflict.forEach { e ->
                    val key = "accepted:${e.rawEntryName}:${e.isDirectory}"
                    if (!seen.add(key)) return@forEach
                    // Sizes are known only from snapshots, so the first snapshot with the same raw
                    // name supplies them when one exists.
                    val snap = snapshotsForConflict.firstOrNull { it.rawEntryName == e.rawEntryName }
                    appendSourceEntryFromAccepted(this, e, snap, input)
                }
            }
            appendLine()
            appendLine("--- Exact conflict participants ---")
            appendLine("Conflict path:")
            appendLine(conflictPath)
            appendLine()
            appendLine("First registration:")
            appendLine("Raw source:")
            appendLine(participants.firstRawSource)
            appendLine("Recorded type:")
            appendLine(participants.firstRecordedType)
            appendLine("Reason:")
            appendLine(participants.firstReason)
            appendLine()
            appendLine("Second registration:")
            appendLine("Raw source:")
            appendLine(participants.secondRawSource)
            appendLine("Recorded type:")
            appendLine(participants.secondRecordedType)
            appendLine("Reason:")
            appendLine(participants.secondReason)
            // Explains in the log that the file side came from path sets rather than from an
            // actual ZIP entry.
            if (!participants.secondRawZipEntryExists) {
                appendLine()
                appendLine("No second raw ZIP entry exists.")
                appendLine("Conflict was created internally by directory inference or reclassification.")
            }
            appendLine()
            appendLine("--- Registry contents ---")
            // Prints nothing in this section when the registry is empty, for example when the
            // detector checkpoint has no conflict analysis.
            registry.forEach { r ->
                appendLine("Path:")
                appendLine(r.path)
                appendLine("Recorded type:")
                appendLine(r.recordedType)
                appendLine("Source raw ZIP entry:")
                appendLine(r.sourceRawEntry)
                appendLine("Explicit or inferred:")
                appendLine(r.explicitOrInferred)
                appendLine("Reason recorded:")
                appendLine(r.reasonRecorded)
                appendLine("---")
            }
            appendLine()
            appendLine("--- Directory inference ---")
            appendLine("Explicit directory entry present: $explicitDirectoryPresent")
            appendLine("Bare file entry present: $bareFilePresent")
            appendLine("Child entries present: $childEntriesPresent")
            appendLine("Directory inferred from children: $directoryInferredFromChildren")
            appendLine("Trailing slash removed before comparison: $trailingSlashRemoved")
            appendLine("Child paths causing inference:")
            if (childEntries.isEmpty()) {
                appendLine("(none)")
            } else {
                childEntries.forEach { appendLine(it) }
            }
            appendLine()
            appendLine("--- Exact boolean decision ---")
            appendLine("existingType == FILE: ${booleans.existingTypeIsFile}")
            appendLine("incomingType == DIRECTORY: ${booleans.incomingTypeIsDirectory}")
            appendLine("existingType == DIRECTORY: ${booleans.existingTypeIsDirectory}")
            appendLine("incomingType == FILE: ${booleans.incomingTypeIsFile}")
            appendLine("conflictDetected: ${booleans.conflictDetected}")
            appendLine("filePaths.contains(conflictPath): ${conflictPath in input.filePaths}")
            appendLine("directoryPaths.contains(conflictPath): ${conflictPath in input.directoryPaths}")
            appendLine("entryPaths.contains(conflictPath): ${conflictPath in input.allValidPaths}")
            appendLine("directoryEntries.contains(conflictPath): ${conflictPath in input.directoryEntries}")
            appendLine()
            appendLine(conclusion)
            appendLine("========== END ACTUAL CONFLICT DIAGNOSIS ==========")
        }

        // Starts with a blank line so it can be concatenated directly onto an existing error
        // message.
        val userAppendix = buildString {
            appendLine()
            appendLine("Conflict diagnosis:")
            // Removing the prefix leaves the diagnosis sentence itself, so the user never sees the
            // log-style tag.
            appendLine(conclusion.removePrefix("DIAGNOSIS: ").trim())
            appendLine()
            appendLine("Conflicting sources:")
            appendLine(participants.firstSource)
            appendLine(participants.secondSource)
        }.trimEnd()

        // The log block is trimmed too, so Logcat does not show a trailing empty line.
        return PackageConflictDiagnosisResult(
            logBlock = logBlock.trimEnd(),
            userAppendix = userAppendix,
            conclusion = conclusion,
            conflictingSourceOne = participants.firstSource,
            conflictingSourceTwo = participants.secondSource
        )
    }

    /**
     * Writes one snapshot's raw ZIP details plus its classification before and after
     * reclassification, looking up a matching accepted entry by exact raw name.
     */
    private fun appendSourceEntryFromSnapshot(
        sb: StringBuilder,
        snapshot: ZipPackageConflictInvestigator.EntrySnapshot,
        acceptedMatch: List<ZipPlanEntry>,
        input: PackageConflictDiagnosisInput
    ) {
        val accepted = acceptedMatch.firstOrNull { it.rawEntryName == snapshot.rawEntryName }
        sb.appendLine("Raw entry: ${wrap(snapshot.rawEntryName)}")
        sb.appendLine("Raw name length: ${snapshot.rawEntryLength}")
        sb.appendLine("Raw ends with slash: ${snapshot.rawEntryName.endsWith('/')}")
        sb.appendLine("ZipEntry.isDirectory: ${snapshot.zipEntryIsDirectory}")
        sb.appendLine("Compressed size: ${snapshot.compressedSize}")
        sb.appendLine("Uncompressed size: ${snapshot.uncompressedSize}")
        // A snapshot whose name could not be normalised shows "(none)" here and "UNKNOWN" as its
        // final classification.
        val normalized = snapshot.normalizedPath
        sb.appendLine("Normalised path: ${normalized ?: "(none)"}")
        sb.appendLine("Initial classification: ${snapshot.classification}")
        sb.appendLine("Final classification: ${finalClassification(snapshot.normalizedPath, accepted, input)}")
        sb.appendLine("---")
    }

    /**
     * Writes the same record layout for an accepted entry. Any field only a snapshot can supply
     * falls back to "unknown" when no snapshot matches.
     */
    private fun appendSourceEntryFromAccepted(
        sb: StringBuilder,
        entry: ZipPlanEntry,
        snapshotMatch: ZipPackageConflictInvestigator.EntrySnapshot?,
        input: PackageConflictDiagnosisInput
    ) {
        sb.appendLine("Raw entry: ${wrap(entry.rawEntryName)}")
        sb.appendLine("Raw name length: ${entry.rawEntryName.length}")
        sb.appendLine("Raw ends with slash: ${entry.rawEntryName.endsWith('/')}")
        sb.appendLine("ZipEntry.isDirectory: ${entry.isDirectory}")
        // The Elvis fallback also takes effect if the snapshot's size itself is null.
        sb.appendLine("Compressed size: ${snapshotMatch?.compressedSize ?: "unknown"}")
        sb.appendLine("Uncompressed size: ${snapshotMatch?.uncompressedSize ?: "unknown"}")
        sb.appendLine("Normalised path: ${entry.normalizedPath}")
        // Accepted entries carry no separate initial classification, so it is derived from the
        // directory flag.
        sb.appendLine("Initial classification: ${if (entry.isDirectory) "DIRECTORY" else "FILE"}")
        sb.appendLine("Final classification: ${finalClassification(entry.normalizedPath, entry, input)}")
        sb.appendLine("---")
    }

    /**
     * Resolves the final type of a path by priority: the validated directory list first, then the
     * validated file list, then the accepted entry's own flag. A path found in both validated
     * lists therefore reports DIRECTORY.
     */
    private fun finalClassification(
        normalizedPath: String?,
        accepted: ZipPlanEntry?,
        input: PackageConflictDiagnosisInput
    ): String {
        if (normalizedPath == null) return "UNKNOWN"
        return when {
            input.validDirectories.any { it.normalizedPath == normalizedPath } -> "DIRECTORY"
            input.validFiles.any { it.normalizedPath == normalizedPath } -> "FILE"
            accepted?.isDirectory == true -> "DIRECTORY"
            accepted != null -> "FILE"
            else -> "UNKNOWN"
        }
    }

    /**
     * Builds the rows of the registry section for the conflict path and its descendants, sorted by
     * path. The detector checkpoint uses its recorded type registry, and the validator checkpoint
     * uses a map rebuilt here.
     */
    private fun buildRegistryRecords(
        input: PackageConflictDiagnosisInput,
        inferredDirectories: Set<String>
    ): List<RegistryRecord> {
        return when (input.checkpoint) {
            PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT -> {
                // With no conflict analysis there is nothing to show, so the section stays empty
                // rather than guessing.
                val registry = input.conflictAnalysis?.pathTypeRegistry ?: return emptyList()
                registry.entries
                    .filter { it.key == input.conflictPath || it.key.startsWith("${input.conflictPath}/") }
                    .sortedBy { it.key }
                    .map { (path, type) ->
                        RegistryRecord(
                            path = path,
                            recordedType = type,
                            sourceRawEntry = sourceRawForPath(path, input),
                            explicitOrInferred = when {
                                // The checks run in order. A path in both directoryPaths and
                                // filePaths reports "explicit", and an inferred directory that is
                                // also in filePaths reports "inferred".
                                path in input.directoryPaths -> "explicit"
                                path in inferredDirectories -> "inferred"
                                path in input.filePaths -> "explicit"
                                else -> "unknown"
                            },
                            reasonRecorded = registryReason(path, type, input, inferredDirectories)
                        )
                    }
            }
            PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR -> {
                // The map is rebuilt from entryPaths and directoryEntries in the same way as for
                // the boolean decision below, so both sections describe the same map.
                val registry = buildStructurePathTypeMap(input.allValidPaths, input.directoryEntries)
                registry.entries
                    .filter { it.key == input.conflictPath || it.key.startsWith("${input.conflictPath}/") }
                    .sortedBy { it.key }
                    .map { (path, type) ->
                        RegistryRecord(
                            path = path,
                            recordedType = type.name,
                            sourceRawEntry = sourceRawForPath(path, input),
                            explicitOrInferred = when {
                                path in input.directoryPaths -> "explicit"
                                path in inferredDirectories -> "inferred"
                                path in input.filePaths -> "explicit"
                                else -> "unknown"
                            },
                            reasonRecorded = when (type) {
                                StructurePathType.DIRECTORY -> "Registered from directoryEntries"
                                StructurePathType.FILE -> "Registered from entryPaths as FILE"
                                StructurePathType.CONFLICT ->
                                    "entryPaths assigned FILE while directoryEntries already had DIRECTORY"
                            }
                        )
                    }
            }
        }
    }

    /**
     * Maps the type strings this code knows to a reason. Any other string falls back to path-set
     * membership, with "explicit file" as the default.
     */
    private fun registryReason(
        path: String,
        type: String,
        input: PackageConflictDiagnosisInput,
        inferredDirectories: Set<String>
    ): String = when (type) {
        "INFERRED_DIRECTORY" -> "Inferred from child paths"
        "FILE" -> "Explicit file path"
        "CONFLICT" -> "Path present as both file and directory"
        "DIRECTORY" -> "Explicit directory path"
        else -> when {
            path in input.directoryPaths -> "Explicit directory path"
            path in inferredDirectories -> "Inferred from child paths"
            else -> "Explicit file path"
        }
    }

    /**
     * Describes the conflict as two registrations: the first is always the directory side and the
     * second the file side. Each is matched to an accepted entry at exactly the conflict path when
     * one exists.
     */
    private fun buildParticipants(
        input: PackageConflictDiagnosisInput,
        inferredDirectories: Set<String>,
        acceptedMatch: List<ZipPlanEntry>
    ): ParticipantInfo {
        val dirAccepted = acceptedMatch.firstOrNull { it.normalizedPath == input.conflictPath && it.isDirectory }
        val fileAccepted = acceptedMatch.firstOrNull { it.normalizedPath == input.conflictPath && !it.isDirectory }

        // Without an accepted directory entry, the wrapped conflict path itself stands in as the
        // raw source.
        val dirRaw = dirAccepted?.rawEntryName?.let { wrap(it) } ?: wrap(input.conflictPath)
        // The fallback text shows that the file side came only from the filePaths set, with no
        // accepted entry behind it.
        val fileRaw = fileAccepted?.rawEntryName?.let { wrap(it) }
            ?: if (input.conflictPath in input.filePaths) wrap(input.conflictPath) else "(internally assigned FILE from filePaths)"

        return when (input.checkpoint) {
            PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT -> {
                val conflict = input.conflictAnalysis?.conflict
                // The defaults keep the directory-then-file order when no conflict record was
                // captured.
                val existingType = conflict?.existingRecordedType ?: "DIRECTORY"
                // Only the directoryPaths set decides between the two reasons; an accepted
                // directory entry on its own does not.
                val dirReason = if (input.conflictPath in input.directoryPaths) {
                    "Explicit directory in directoryPaths"
                } else {
                    "Directory inferred from child paths"
                }
                val secondRaw = fileAccepted?.rawEntryName?.let { wrap(it) }
                    ?: fileRaw
                val secondType = conflict?.incomingType ?: "FILE"
                val secondReason = "Path also present in filePaths"
                ParticipantInfo(
                    firstRawSource = dirRaw,
                    firstRecordedType = existingType,
                    firstReason = dirReason,
                    secondRawSource = secondRaw,
                    secondRecordedType = secondType,
                    secondReason = secondReason,
                    secondRawZipEntryExists = fileAccepted != null
                )
            }
            // At this checkpoint the types and reasons are fixed text, and only the raw sources
            // vary with the accepted entries.
            PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR -> {
                val secondRaw = fileAccepted?.rawEntryName?.let { wrap(it) }
                    ?: "(entryPaths FILE assignment; no separate raw ZIP entry)"
                ParticipantInfo(
                    firstRawSource = dirRaw,
                    firstRecordedType = "DIRECTORY",
                    firstReason = "directoryEntries registered path as DIRECTORY",
                    secondRawSource = secondRaw,
                    secondRecordedType = "FILE",
                    secondReason = "entryPaths contains same path and buildPathTypeMap assigns FILE",
                    secondRawZipEntryExists = fileAccepted != null
                )
            }
        }
    }

    /**
     * Records the type comparison behind the conflict. At the detector checkpoint it is read from
     * the captured conflict; at the validator checkpoint it is recomputed from the path sets.
     */
    private fun buildBooleanDecision(
        input: PackageConflictDiagnosisInput,
        inferredDirectories: Set<String>
    ): BooleanDecision {
        return when (input.checkpoint) {
            PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT -> {
                val conflict = input.conflictAnalysis?.conflict
                // With a null conflict every field is false, because each null comparison and the
                // null membership test in the set all fail. INFERRED_DIRECTORY counts as an
                // existing directory.
                BooleanDecision(
                    existingTypeIsFile = conflict?.existingRecordedType == "FILE",
                    incomingTypeIsDirectory = conflict?.incomingType == "DIRECTORY",
                    existingTypeIsDirectory = conflict?.existingRecordedType in setOf("DIRECTORY", "INFERRED_DIRECTORY"),
                    incomingTypeIsFile = conflict?.incomingType == "FILE",
                    conflictDetected = conflict != null
                )
            }
            PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR -> {
                val pathTypeMap = buildStructurePathTypeMap(input.allValidPaths, input.directoryEntries)
                // Membership in directoryEntries counts on its own, so this stays true even if the
                // map holds another type for the path.
                val existingIsDir = pathTypeMap[input.conflictPath] == StructurePathType.DIRECTORY ||
                    input.conflictPath in input.directoryEntries
                val incomingIsFile = input.conflictPath in input.allValidPaths
                // The validator only compares an existing directory with an incoming file, so the
                // two reversed checks are fixed at false.
                BooleanDecision(
                    existingTypeIsFile = false,
                    incomingTypeIsDirectory = false,
                    existingTypeIsDirectory = existingIsDir,
                    incomingTypeIsFile = incomingIsFile,
                    conflictDetected = pathTypeMap[input.conflictPath] == StructurePathType.CONFLICT
                )
            }
        }
    }

    /**
     * Picks one sentence explaining the conflict. The branches are tested in order and the first
     * match wins, so more specific cases sit above more general ones.
     */
    private fun computeConclusion(
        input: PackageConflictDiagnosisInput,
        bareFilePresent: Boolean,
        explicitDirectoryPresent: Boolean,
        childEntriesPresent: Boolean,
        directoryInferredFromChildren: Boolean,
        booleans: BooleanDecision
    ): String {
        val bareFileInFilePaths = bareFilePresent && input.conflictPath in input.filePaths
        // A directory marker needs all three conditions: exact normalised path, the directory
        // flag, and a raw name ending in "/", such as "kit/".
        val directoryMarkerPresent = input.entriesBeforeReclassification.any {
            it.normalizedPath == input.conflictPath && it.isDirectory && it.rawEntryName.endsWith("/")
        }

        return when {
            // Example: raw "kit" kept in filePaths plus raw "kit/" flagged as a directory gives
            // this branch, ahead of every later branch.
            bareFileInFilePaths && directoryMarkerPresent ->
                "DIAGNOSIS: ZIP contains a genuine bare file and a directory at the same path."
            // The same pair, but with the bare file already dropped from filePaths, is explained
            // as the validator re-adding the path from entryPaths.
            bareFilePresent && directoryMarkerPresent &&
                (input.conflictPath !in input.filePaths) &&
                input.checkpoint == PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR ->
                "DIAGNOSIS: entryPaths includes explicit directory path after reclassification removed bare file from filePaths; PackageStructureValidator.buildPathTypeMap assigns FILE to the same path already registered as DIRECTORY."
            explicitDirectoryPresent && directoryInferredFromChildren &&
                input.checkpoint == PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT ->
                "DIAGNOSIS: Explicit directory marker conflicts incorrectly with its inferred directory."
            // The marker exists with no bare file behind it, yet the path still sits in filePaths,
            // so the directory entry itself was turned into a file.
            directoryMarkerPresent && !bareFilePresent && (input.conflictPath in input.filePaths) ->
                "DIAGNOSIS: A directory ZIP entry was reclassified incorrectly as a file."
            directoryInferredFromChildren && childEntriesPresent &&
                input.checkpoint == PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT ->
                "DIAGNOSIS: Parent directory inference conflicts incorrectly with a child entry."
            // A validator-only case that needs no raw ZIP entry: the path appears in both
            // allValidPaths and directoryEntries.
            input.checkpoint == PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR &&
                booleans.conflictDetected &&
                (input.conflictPath in input.allValidPaths) &&
                (input.conflictPath in input.directoryEntries) ->
                "DIAGNOSIS: entryPaths includes directoryPaths; PackageStructureValidator registers the path as DIRECTORY then FILE, producing CONFLICT without requiring two raw ZIP entries."
            // A looser form of the first branch that does not need the path to be in filePaths or
            // to carry a trailing-slash marker.
            bareFilePresent && explicitDirectoryPresent ->
                "DIAGNOSIS: ZIP contains a genuine bare file and a directory at the same path."
            else ->
                "DIAGNOSIS: conflictDetected=${booleans.conflictDetected}, checkpoint=${input.checkpoint.name}, bareFilePresent=$bareFilePresent, explicitDirectoryPresent=$explicitDirectoryPresent, directoryInferredFromChildren=$directoryInferredFromChildren."
        }
    }

    /**
     * Finds the raw ZIP name behind a normalised path: first from accepted entries, then from
     * snapshots, and finally the path itself.
     */
    private fun sourceRawForPath(path: String, input: PackageConflictDiagnosisInput): String {
        val accepted = input.entriesBeforeReclassification.firstOrNull { it.normalizedPath == path }
        if (accepted != null) return wrap(accepted.rawEntryName)
        val snapshot = input.entrySnapshots.firstOrNull { it.normalizedPath == path }
        if (snapshot != null) return wrap(snapshot.rawEntryName)
        return wrap(path)
    }

    /**
     * Directories are registered first and are never overwritten. Example: directoryEntries
     * {"kit"} with entryPaths {"kit", "kit/a.png"} gives kit as DIRECTORY and kit/a.png as FILE.
     */
    private fun buildStructurePathTypeMap(
        entryPaths: Set<String>,
        directoryEntries: Set<String>
    ): Map<String, StructurePathType> {
        val types = mutableMapOf<String, StructurePathType>()
        for (dir in directoryEntries) {
            types[dir] = StructurePathType.DIRECTORY
        }
        for (path in entryPaths) {
            val existing = types[path]
            if (existing == StructurePathType.DIRECTORY) {
                continue
            }
            types[path] = StructurePathType.FILE
        }
        return types
    }

    /**
     * The markers make leading or trailing spaces and slashes in raw names visible in the log.
     */
    private fun wrap(value: String): String = ">>>${value}<<<"

    /**
     * One printed row of the registry section. The recorded type is a string so it can hold either
     * the detector's registry text or an enum name.
     */
    private data class RegistryRecord(
        val path: String,
        val recordedType: String,
        val sourceRawEntry: String,
        val explicitOrInferred: String,
        val reasonRecorded: String
    )

    /**
     * The two conflicting registrations as printed in the participants section, plus whether the
     * file side came from a real ZIP entry.
     */
    private data class ParticipantInfo(
        val firstRawSource: String,
        val firstRecordedType: String,
        val firstReason: String,
        val secondRawSource: String,
        val secondRecordedType: String,
        val secondReason: String,
        val secondRawZipEntryExists: Boolean
    ) {
        val firstSource: String get() = firstRawSource
        /**
         * With no raw entry behind the second side, the user sees this fixed phrase instead of the
         * internal fallback text.
         */
        val secondSource: String get() = if (secondRawZipEntryExists) {
            secondRawSource
        } else {
            "internally inferred directory"
        }
    }

    /**
     * Holds the five comparisons printed under the boolean decision heading; one of them also
     * guards a branch in the conclusion.
     */
    private data class BooleanDecision(
        val existingTypeIsFile: Boolean,
        val incomingTypeIsDirectory: Boolean,
        val existingTypeIsDirectory: Boolean,
        val incomingTypeIsFile: Boolean,
        val conflictDetected: Boolean
    )

    /**
     * Path types used only by the rebuilt validator map in this object.
     */
    private enum class StructurePathType {
        FILE,
        DIRECTORY,
        CONFLICT
    }
}
