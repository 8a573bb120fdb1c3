/*
 * Records step-by-step diagnostics for a ZIP package import, from the button action through
 * per-entry inspection, directory-marker reclassification, file/directory conflict checks,
 * installation and the final success or failure. One module-level TraceSession holds the counters,
 * the path-type registry, the inspected-entry records and the copyable diagnostic lines.
 * startImport creates it, and logImportComplete or logImportFailed clear it. Most calls tolerate a
 * missing session, and some skip all work without one. Every message goes through a replaceable
 * sink at debug, info or error level. On failure, the session lines and
 * ZipPackageConflictInvestigator's lines are joined into one text that peekCopyDiagnostic returns
 * until the next import starts.
 */
package uk.co.obralin.matchdaycompanion.data

import java.util.zip.ZipEntry

/**
 * Structured diagnostics for ZIP package imports, written through a replaceable log sink.
 */
object ZipImportTraceLogger {

    /**
     * Tag used by the debug, info and error helpers below; logDiagnosticSummary is the only method
     * that takes its tag from the caller instead.
     */
    const val TAG = "CRFCZipImport"

    /**
     * Only one import is traced at a time: startImport replaces any existing session, and methods
     * that read this field see null between imports.
     */
    private var session: TraceSession? = null
    /**
     * Holds the copyable failure text built by logImportFailed. It outlives the session and is
     * cleared only by the next startImport.
     */
    private var lastCopyDiagnostic: String? = null
    /**
     * Every debug, info and error call reads this sink when it runs, so swapping it takes effect
     * on the next message. Its class name is printed in several headers.
     */
    private var logSink: ZipImportLogSink = AndroidZipImportLogSink()

    /**
     * The current phase is printed in each entry header from formatEntryHeader. A session starts
     * in INSPECTION and beginInstallPhase switches it to INSTALL; nothing shown switches it back.
     */
    private enum class ImportPhase {
        INSPECTION,
        INSTALL,
    }

    /**
     * Test hook that swaps the sink so messages can be captured. Pair it with
     * resetLogSinkAfterTests, because the object is a process-wide singleton and the swapped sink
     * would otherwise remain for later callers.
     */
    internal fun setLogSinkForTests(sink: ZipImportLogSink) {
        logSink = sink
    }

    /**
     * Restores a fresh Android sink rather than the instance that was in place before the test
     * swap.
     */
    internal fun resetLogSinkAfterTests() {
        logSink = AndroidZipImportLogSink()
    }

    /**
     * Logged at info whether or not a session exists, because the button action arrives before
     * startImport. Null URI and package values print placeholders instead of "null".
     */
    fun logImportActionReceived(packageUri: String?, applicationPackage: String?, buildType: String) {
        val message = buildString {
            appendLine("CRFC ZIP IMPORT BUTTON ACTION RECEIVED")
            appendLine("Logger implementation: ${logSink::class.java.name}")
            appendLine("Build type: $buildType")
            appendLine("Application package: ${applicationPackage ?: "(unknown)"}")
            appendLine("Package URI: ${packageUri ?: "(none)"}")
            appendLine("Current thread: ${Thread.currentThread().name}")
        }
        info(message)
    }

    /**
     * Logged at error with the throwable passed to the sink, so the stack trace accompanies the
     * user-facing text. Exception class and message lines appear only when an exception is
     * supplied.
     */
    fun logErrorPresentedToUser(userVisibleError: String, exception: Throwable? = null) {
        val message = buildString {
            appendLine("CRFC ZIP IMPORT ERROR BEING PRESENTED TO USER")
            appendLine("Current thread: ${Thread.currentThread().name}")
            appendLine("User-visible error text:")
            appendLine(userVisibleError)
            if (exception != null) {
                appendLine("Exception class: ${exception::class.java.name}")
                appendLine("Exception message: ${exception.message ?: "(none)"}")
            }
        }
        error(message, exception)
    }

    /**
     * Returns the text stored by the last logImportFailed. It is null before any failure, after
     * startImport, or when that failure produced only blank text.
     */
    fun peekCopyDiagnostic(): String? = lastCopyDiagnostic

    /**
     * Bypasses TAG and the session entirely: the caller's tag goes straight to the sink at error
     * level, with a fixed "Rejected ZIP entry." prefix.
     */
    fun logDiagnosticSummary(tag: String, summary: String, throwable: Throwable? = null) {
        logSink.error(tag, "Rejected ZIP entry. $summary", throwable)
    }

    /**
     * Thin public route to the private error helper, with no session bookkeeping.
     */
    fun logErrorMessage(message: String, throwable: Throwable? = null) {
        error(message, throwable)
    }

    /**
     * Must be called before the per-entry methods. Without a session, logEntryClassification,
     * logEntryRejected and logInspectionComplete return without logging, and counters are not
     * kept.
     */
    fun startImport(context: ZipImportStartContext) {
        session = TraceSession(context)
        // Clears the previous import's failure text so peekCopyDiagnostic cannot report a stale
        // failure for this import.
        lastCopyDiagnostic = null
        // The banner is written both to the copy lines, for the user-copyable text, and to the
        // sink below.
        session?.appendCopyLine("========== ZIP IMPORT START ==========")
        info(
            buildString {
                appendLine("========== ZIP IMPORT START ==========")
                appendLine("Logger implementation: ${logSink::class.java.name}")
                appendLine("Package URI: ${context.packageUri ?: "(unknown)"}")
                appendLine("Package display name: ${context.packageDisplayName ?: "(unknown)"}")
                appendLine("Temp ZIP path: ${context.tempZipPath ?: "(unknown)"}")
                // The package type may be unknown at start. updatePackageType fills it in once
                // inspection resolves it.
                appendLine("Package type: ${context.packageType ?: "(pending inspection)"}")
                appendLine("Extraction root: ${context.extractionRoot}")
                appendLine("Video destination root: ${context.videoDestinationRoot}")
                appendLine("Picture destination root: ${context.pictureDestinationRoot}")
                appendLine("App-private destination root: ${context.privateDestinationRoot}")
                appendLine("Timestamp: ${context.timestamp}")
                appendLine("Thread: ${context.threadName}")
                // Printed as a literal, which matches the INSPECTION phase every new TraceSession
                // starts in.
                appendLine("Phase: INSPECTION")
            },
        )
    }

    /**
     * The copy line and session field are updated only when a session exists. The debug message is
     * written either way, with "(not specified)" for null.
     */
    fun updatePackageType(packageType: String?) {
        session?.packageType = packageType
        val typeLabel = packageType ?: "(not specified)"
        session?.appendCopyLine("Package type: $typeLabel")
        debug("Package type resolved: $typeLabel")
    }

    /**
     * After this call, every header from logZipEntry shows INSTALL instead of INSPECTION, which
     * tells the two passes over the archive apart in the log.
     */
    fun beginInstallPhase(installableFileCount: Int) {
        session?.phase = ImportPhase.INSTALL
        info(
            buildString {
                appendLine("---------- INSTALL PHASE START ----------")
                appendLine("Installable files: $installableFileCount")
                appendLine("Thread: ${Thread.currentThread().name}")
            },
        )
    }

    /**
     * Numbering comes from the session's counter, so entries are 1-based in read order: the first
     * call after startImport gets #1. Without a session the metadata carries number 0 and no
     * header is logged.
     */
    fun logZipEntry(entry: ZipEntry): ZipEntryMetadata {
        val metadata = session?.nextEntry(entry) ?: ZipEntryMetadata(
            entryNumber = 0,
            rawEntryName = entry.name,
            zipEntryIsDirectory = entry.isDirectory,
            compressedSize = entry.compressedSize,
            uncompressedSize = entry.size,
            crc = entry.crc,
            comment = entry.comment,
            method = entry.method,
            threadName = Thread.currentThread().name,
        )
        // The header is only logged inside a session, because formatEntryHeader needs the
        // session's current phase.
        session?.let { trace ->
            info(trace.formatEntryHeader(metadata))
        }
        return metadata
    }

    /**
     * Logs the full decision trail for one entry and stores a record of it for the copyable
     * diagnostic. The registry lines reflect only paths registered before this call, so they show
     * what existed when the entry arrived.
     */
    fun logEntryClassification(
        metadata: ZipEntryMetadata,
        transformation: TransformationTrace,
        validation: ZipPathSecurity.EntryValidation,
        ruleResults: List<ValidationRuleResult>,
    ) {
        // Without a session nothing is recorded or logged, not even the info block.
        val trace = session ?: return
        // Example: a Valid directory gives "DIRECTORY"; an Unsafe entry gives "CONFLICT" for a
        // file/directory clash, or "REJECTED (<user message>)" for any other reason.
        val classification = classificationLabel(validation)
        trace.recordInspectedEntry(
            metadata = metadata,
            classification = classification,
            normalizedPath = transformation.afterPathNormalization,
        )
        trace.appendCopyLine(
            "Entry #${metadata.entryNumber}: ${wrapMarker(metadata.rawEntryName)} " +
                "[$classification] -> ${transformation.afterPathNormalization ?: "(none)"}",
        )

        info(
            buildString {
                appendLine("----- ZIP ENTRY #${metadata.entryNumber} -----")
                appendLine("Raw entry: ${wrapMarker(metadata.rawEntryName)}")
                // Length is printed next to the marker-wrapped name so that invisible characters,
                // such as a trailing space, show up as a length mismatch.
                appendLine("Raw entry length: ${metadata.rawEntryName.length}")
                appendLine("ZipEntry.isDirectory: ${metadata.zipEntryIsDirectory}")
                appendLine("Compressed size: ${metadata.compressedSize}")
                appendLine("Uncompressed size: ${metadata.uncompressedSize}")
                appendLine("CRC: ${metadata.crc}")
                appendLine("Comment: ${metadata.comment ?: "(none)"}")
                appendLine("Entry method: ${metadata.method}")
                appendLine("External attributes: (not exposed by java.util.zip.ZipEntry)")
                appendLine("Thread: ${metadata.threadName}")
                appendLine()
                appendLine("Transformation sequence:")
                transformation.steps.forEach { step ->
                    appendLine(step)
                }
                appendLine()
                appendLine("Final normalised path: ${transformation.afterPathNormalization ?: "(none)"}")
                // Printed next to the raw slash flag on the following line, so the log shows
                // whether normalisation kept or dropped a trailing slash.
                appendLine(
                    "Final normalised path ends with '/': " +
                        (transformation.afterPathNormalization?.endsWith("/") == true),
                )
                appendLine("Raw entry ends with '/': ${transformation.rawEndsWithSlash}")
                appendLine("Importer classification: $classification")
                appendLine("Parent path: ${parentPath(transformation.afterPathNormalization)}")
                appendLine("Resolved destination: ${resolvedDestination(transformation.afterPathNormalization)}")
                // The extraction root is printed as "/" here. The real destination roots are those
                // listed in the start banner.
                appendLine("Expected extraction root: /")
                appendLine(
                    "Resolved destination inside extraction root: " +
                        insideExtractionRoot(transformation.afterPathNormalization),
                )
                // Reports whether this path and its parent are already in the registry, based on
                // registrations made so far.
                appendLine(trace.formatRegistryState(transformation.afterPathNormalization))
                appendLine()
                appendLine("Validation:")
                // Each rule result becomes one PASS or FAIL line, in the order the caller supplied
                // them.
                ruleResults.forEach { result ->
                    val verdict = if (result.passed) "PASS" else "FAIL"
                    appendLine("$verdict - ${result.rule}")
                }
            },
        )
    }

    /**
     * Registers the path's type, which counts it as a file or directory, and tags the most recent
     * inspected record with that normalised path with the type name. Registering the same path
     * again counts it again.
     */
    internal fun registerAcceptedPath(normalizedPath: String, type: RecordedPathType) {
        session?.registerPath(normalizedPath, type)
        session?.updateRegisteredPathType(normalizedPath, type.name)
    }

    /**
     * The info message is written even without a session; only the counter depends on one.
     */
    fun logEntryAccepted(metadata: ZipEntryMetadata, normalizedPath: String?) {
        session?.apply {
            acceptedCount++
        }
        info(
            buildString {
                appendLine("Entry #${metadata.entryNumber}: Final decision: ACCEPT")
                appendLine("Normalised path: ${normalizedPath ?: "(none)"}")
            },
        )
    }

    /**
     * Skips are logged at debug, unlike accepts at info, so they drop out when only higher levels
     * are shown.
     */
    fun logEntrySkipped(metadata: ZipEntryMetadata, reason: String) {
        session?.apply {
            skippedCount++
        }
        debug(
            buildString {
                appendLine("Entry #${metadata.entryNumber}: Final decision: SKIP")
                appendLine("Reason: $reason")
            },
        )
    }

    /**
     * Saves the after-lists in the session so later conflict logs can show each path's
     * post-reclassification class, and writes all four lists to the copy lines.
     */
    fun logReclassification(
        filesBefore: List<String>,
        directoriesBefore: List<String>,
        filesAfter: List<String>,
        directoriesAfter: List<String>,
    ) {
        // Must run before logConflictSourceEntries for its "after" classification to reflect
        // reclassification. Until then that classification falls back to each entry's own
        // isDirectory.
        session?.applyReclassification(filesAfter, directoriesAfter)
        session?.appendCopyLine("Reclassification files before: $filesBefore")
        session?.appendCopyLine("Reclassification directories before: $directoriesBefore")
        session?.appendCopyLine("Reclassification files after: $filesAfter")
        session?.appendCopyLine("Reclassification directories after: $directoriesAfter")
        info(
            buildString {
                appendLine("---------- DIRECTORY MARKER RECLASSIFICATION ----------")
                appendLine("Files before: $filesBefore")
                appendLine("Directories before: $directoriesBefore")
                appendLine("Files after: $filesAfter")
                appendLine("Directories after: $directoriesAfter")
                // List minus set keeps the before-entries no longer listed as files. Example:
                // before ["clips", "clips/a.mp4"], after ["clips/a.mp4"] gives ["clips"].
                appendLine("Markers moved to directories: ${filesBefore - filesAfter.toSet()}")
            },
        )
    }

    /**
     * Explains a conflicting path by listing every plan entry at or under it, from both the
     * current lists and the pre-reclassification lists.
     */
    fun logConflictSourceEntries(
        conflictPath: String?,
        fileEntries: List<ZipPlanEntry>,
        directoryEntries: List<ZipPlanEntry>,
        filesBeforeReclassification: List<ZipPlanEntry> = emptyList(),
        directoriesBeforeReclassification: List<ZipPlanEntry> = emptyList(),
    ) {
        // Nothing to explain without a conflict path, so neither the copy lines nor the sink are
        // written.
        if (conflictPath == null) return

        // Keeps entries whose path equals the conflict path or lies beneath it. The "/" suffix
        // stops "media2" from matching conflict "media". Duplicates are removed by raw name and
        // type, so an entry present both before and after reclassification is listed once.
        val allEntries = (fileEntries + directoryEntries + filesBeforeReclassification + directoriesBeforeReclassification)
            .filter { it.normalizedPath == conflictPath || it.normalizedPath.startsWith("$conflictPath/") }
            .distinctBy { "${it.rawEntryName}|${it.isDirectory}" }

        // Children are taken only from the current lists. Any child means the bare path is treated
        // as a directory in the analysis below.
        val inferredChildren = (fileEntries + directoryEntries)
            .map { it.normalizedPath }
            .filter { it.startsWith("$conflictPath/") }

        // The bare path is the first contributing entry whose raw name lacks a trailing slash but
        // normalises exactly to the conflict path, for example raw "media" for conflict "media".
        val barePath = allEntries.firstOrNull { it.normalizedPath == conflictPath && !it.rawEntryName.endsWith("/") }

        session?.appendCopyLine("Conflict path: $conflictPath")
        session?.appendCopyLine("Contributing entries:")
        allEntries.forEach { entry ->
            session?.appendCopyLine(
                "  ${wrapMarker(entry.rawEntryName)} type=${if (entry.isDirectory) "DIRECTORY" else "FILE"} normalised=${entry.normalizedPath}",
            )
        }

        info(
            buildString {
                appendLine("---------- CONFLICT SOURCE ENTRIES ----------")
                appendLine("Conflict path: $conflictPath")
                appendLine("Contributing entry count: ${allEntries.size}")
                allEntries.forEach { entry ->
                    appendLine("Contributing entry raw: ${wrapMarker(entry.rawEntryName)}")
                    appendLine("Contributing entry raw length: ${entry.rawEntryName.length}")
                    appendLine("Contributing entry normalised: ${entry.normalizedPath}")
                    appendLine("Contributing entry classified as directory: ${entry.isDirectory}")
                    appendLine("Contributing entry raw ends with '/': ${entry.rawEntryName.endsWith('/')}")
                    appendLine("Classification before reclassification: ${classificationBeforeReclassification(entry)}")
                    appendLine("Classification after reclassification: ${classificationAfterReclassification(entry)}")
                    // Reads the session registry, so it shows UNKNOWN for paths never passed to
                    // registerAcceptedPath or when no session exists.
                    appendLine("Final registered path type: ${registeredPathType(entry.normalizedPath)}")
                    appendLine("---")
                }
                if (barePath != null) {
                    appendLine("Bare path analysis:")
                    appendLine("Bare path: ${wrapMarker(barePath.rawEntryName)}")
                    appendLine("Bare path has child entries: ${inferredChildren.isNotEmpty()}")
                    appendLine("Bare path size: (see entry compressed/uncompressed sizes above)")
                    // Example: conflict "media" with child "media/a.jpg" infers DIRECTORY; with no
                    // children it infers FILE.
                    appendLine(
                        "Bare path inferred role: " +
                            if (inferredChildren.isEmpty()) "FILE" else "DIRECTORY",
                    )
                }
            },
        )
    }

    /**
     * Registry entries are sorted by path so the copy lines and the log list them in a stable
     * order, independent of insertion order.
     */
    fun logConflictCheck(analysis: FileDirectoryConflictAnalysis) {
        session?.appendCopyLine("Conflict registry:")
        analysis.pathTypeRegistry.entries.sortedBy { it.key }.forEach { (path, type) ->
            session?.appendCopyLine("  $path -> $type")
        }

        info(
            buildString {
                appendLine("---------- FILE/DIRECTORY CONFLICT CHECK ----------")
                appendLine("File paths: ${analysis.filePaths.sorted()}")
                appendLine("Directory paths: ${analysis.directoryPaths.sorted()}")
                appendLine("Inferred directories: ${analysis.inferredDirectories.sorted()}")
                appendLine("Explicit + inferred directories: ${analysis.allDirectories.sorted()}")
                appendLine("Path type registry:")
                analysis.pathTypeRegistry.entries.sortedBy { it.key }.forEach { (path, type) ->
                    appendLine("  $path -> $type")
                }
                // let returns the non-null StringBuilder from appendLine, so the elvis branch runs
                // only when there is no conflict. That branch writes an ACCEPT decision and its
                // reason.
                analysis.conflict?.let { conflict ->
                    appendLine("Conflict check:")
                    appendLine("Path: ${conflict.path}")
                    appendLine("Existing recorded type: ${conflict.existingRecordedType}")
                    appendLine("Incoming type: ${conflict.incomingType}")
                    appendLine("Raw ends with slash: ${conflict.rawEndsWithSlash}")
                    appendLine("ZipEntry.isDirectory: ${conflict.zipEntryIsDirectory}")
                    appendLine("Child path caused inferred directory: ${conflict.childPathCausedInferredDirectory}")
                    appendLine("Trailing slash removed before comparison: ${conflict.trailingSlashRemovedBeforeComparison}")
                    appendLine("Decision: ${conflict.decision}")
                    appendLine("Reason: ${conflict.reason}")
                } ?: appendLine("Decision: ACCEPT")
                    .also { appendLine("Reason: No file/directory path conflict detected") }
            },
        )
    }

    /**
     * Counts one rejection and records which entry failed, so logImportFailed can name it later,
     * then writes an error block from whichever sources were supplied.
     */
    fun logEntryRejected(
        metadata: ZipEntryMetadata?,
        validation: ZipPathSecurity.EntryValidation?,
        diagnostic: UnsafeZipEntryDiagnostic?,
        conflict: FileDirectoryConflictDetail? = null,
        exception: Throwable? = null,
    ) {
        // Without a session the rejection is neither counted nor logged.
        val trace = session ?: return
        trace.rejectedCount++
        when {
            // Entry number and raw name come from metadata when given. With only a diagnostic,
            // just the raw name is updated and any earlier failed entry number remains.
            metadata != null -> {
                trace.failedEntryNumber = metadata.entryNumber
                trace.failedRawEntry = metadata.rawEntryName
            }
            diagnostic != null -> {
                trace.failedRawEntry = diagnostic.rawEntryName
            }
        }

        // Rule precedence: diagnostic rule, then the Unsafe reason's user message, then the
        // conflict reason, and "Unknown" if none apply.
        val rule = diagnostic?.rule
            ?: (validation as? ZipPathSecurity.EntryValidation.Unsafe)?.reason?.userMessage
            ?: conflict?.reason
            ?: "Unknown"
        trace.appendCopyLine("Exact rejection rule: $rule")
        // The diagnostic's transformation steps also go into the copy lines, so the user-copyable
        // text shows how the rejected name was transformed.
        diagnostic?.transformationSteps?.forEach { trace.appendCopyLine(it) }

        error(
            buildString {
                appendLine("******** ZIP ENTRY REJECTED ********")
                metadata?.let {
                    appendLine("Entry number: ${it.entryNumber}")
                    appendLine("Raw entry: ${wrapMarker(it.rawEntryName)}")
                }
                diagnostic?.let {
                    appendLine("Raw entry: ${wrapMarker(it.rawEntryName)}")
                    appendLine("Normalised entry: ${it.normalisedPath ?: "(none)"}")
                    appendLine("Entry type: ${it.entryType}")
                    appendLine("Exact rejection rule: ${it.rule}")
                    appendLine("Extraction root: ${it.extractionRoot}")
                    appendLine("Resolved destination: ${it.resolvedDestination ?: "(unresolved)"}")
                    if (it.transformationSteps.isNotEmpty()) {
                        appendLine("Full transformation sequence:")
                        it.transformationSteps.forEach { step ->
                            appendLine(step)
                        }
                    }
                }
                (validation as? ZipPathSecurity.EntryValidation.Unsafe)?.let {
                    appendLine("Normalised entry: ${it.normalizedEntryName}")
                    appendLine("Entry type: ${ZipPathSecurity.entryTypeLabel(it.isDirectory)}")
                    appendLine("Exact rejection rule: ${it.reason.userMessage}")
                    appendLine("Extraction root: /")
                    appendLine("Resolved destination: ${it.resolvedDestination ?: "(unresolved)"}")
                    if (it.transformationSteps.isNotEmpty()) {
                        appendLine("Full transformation sequence:")
                        it.transformationSteps.forEach { step ->
                            appendLine(step)
                        }
                    }
                }
                conflict?.let {
                    appendLine("Relevant conflict state:")
                    appendLine("Path: ${it.path}")
                    appendLine("Existing recorded type: ${it.existingRecordedType}")
                    appendLine("Incoming type: ${it.incomingType}")
                    appendLine("Child path caused inferred directory: ${it.childPathCausedInferredDirectory}")
                    appendLine("Decision: ${it.decision}")
                }
                exception?.let {
                    appendLine("Exception class: ${it::class.java.name}")
                    appendLine("Exception message: ${it.message ?: "(none)"}")
                }
                appendLine("************************************")
            },
            throwable = exception,
        )
    }

    /**
     * Counts an install only inside a session; the debug message with the destination path is
     * written either way.
     */
    fun logEntryInstalled(metadata: ZipEntryMetadata, normalizedPath: String, destinationPath: String) {
        session?.apply {
            installedCount++
        }
        debug(
            buildString {
                appendLine("Entry #${metadata.entryNumber}: Entry result: INSTALLED")
                appendLine("Normalised path: $normalizedPath")
                appendLine("Final destination path: $destinationPath")
            },
        )
    }

    /**
     * Reports the counts gathered so far. File and directory totals come from registerPath, so
     * they count registrations, not inspected entries.
     */
    fun logInspectionComplete(success: Boolean) {
        val trace = session ?: return
        info(
            buildString {
                appendLine("---------- INSPECTION PHASE ${if (success) "COMPLETE" else "FAILED"} ----------")
                appendLine("Total entries inspected: ${trace.entryCount}")
                appendLine("Total directories: ${trace.directoryCount}")
                appendLine("Total files: ${trace.fileCount}")
                appendLine("Total skipped entries: ${trace.skippedCount}")
                appendLine("Total rejected entries: ${trace.rejectedCount}")
                // Elapsed time is measured from the session's creation in startImport, not from
                // the start of this phase.
                appendLine("Elapsed time: ${trace.elapsedMillis()} ms")
            },
        )
    }

    /**
     * Formatting is delegated to ImportSuccessSummaryFormatter. Clearing the session afterwards
     * makes later per-entry calls act as if no import is running.
     */
    fun logImportComplete(result: ImportSuccessResult) {
        info(ImportSuccessSummaryFormatter.logcatSummary(result))
        session = null
    }

    /**
     * Logged at info without touching the session. trimEnd drops the final newline, and the paths
     * are sorted so the list order is repeatable.
     */
    fun logReplacementVerifyInputs(
        directoryRoot: String,
        suppliedCanonicalPaths: Set<String>,
        filesInstalled: Int,
    ) {
        info(
            buildString {
                appendLine("Replacement verify inputs: $directoryRoot")
                appendLine("Timestamp: ${System.currentTimeMillis()}")
                appendLine("Files installed into directory: $filesInstalled")
                appendLine("Supplied canonical paths: ${suppliedCanonicalPaths.size}")
                suppliedCanonicalPaths.sorted().forEach { path ->
                    appendLine("  $path")
                }
            }.trimEnd()
        )
    }

    /**
     * Builds and stores the copyable failure text, logs the failure at error, then ends the
     * session. The session is read into a local first because the whole text must be built before
     * the field is cleared.
     */
    fun logImportFailed(exception: Throwable?, rule: String? = null, metadata: ZipEntryMetadata? = null) {
        val trace = session
        val diagnostic = buildString {
            // The rule falls back to the exception message. Without a session only the
            // investigator's lines contribute.
            trace?.buildCopyDiagnostic(rule ?: exception?.message, exception)?.let { appendLine(it) }
            ZipPackageConflictInvestigator.appendCopyDiagnosticLines().forEach { appendLine(it) }
        }.trimEnd()
        // Blank text is stored as null, so peekCopyDiagnostic reports "nothing to copy" instead of
        // an empty string.
        lastCopyDiagnostic = diagnostic.ifBlank { null }

        error(
            buildString {
                appendLine("========== ZIP IMPORT FAILED ==========")
                metadata?.let {
                    appendLine("Failed entry number: ${it.entryNumber}")
                    appendLine("Failed raw entry: ${wrapMarker(it.rawEntryName)}")
                }
                // These come from logEntryRejected, so they name the rejected entry even when the
                // caller passes no metadata.
                trace?.failedEntryNumber?.let { appendLine("Failed entry number: $it") }
                trace?.failedRawEntry?.let { appendLine("Failed raw entry: ${wrapMarker(it)}") }
                appendLine("Exact rule: ${rule ?: exception?.message ?: "Unknown"}")
                trace?.let {
                    appendLine("Total entries inspected: ${it.entryCount}")
                    appendLine("Total rejected entries: ${it.rejectedCount}")
                    appendLine("Elapsed time: ${it.elapsedMillis()} ms")
                }
                exception?.let {
                    appendLine("Exception class: ${it::class.java.name}")
                    appendLine("Exception message: ${it.message ?: "(none)"}")
                }
            },
            throwable = exception,
        )
        // lastCopyDiagnostic is kept after the session ends so the UI can still offer it for
        // copying.
        session = null
    }

    /** Surrounds a value with markers so leading or trailing whitespace stays visible in the log. */
    fun wrapMarker(value: String): String = ">>>$value<<<"

    private fun debug(message: String) {
        logSink.debug(TAG, message)
    }

    private fun info(message: String) {
        logSink.info(TAG, message)
    }

    private fun error(message: String, throwable: Throwable? = null) {
        logSink.error(TAG, message, throwable)
    }

    /**
     * The expression form of when must cover every EntryValidation case, so these three branches
     * handle all of its subtypes.
     */
    private fun classificationLabel(validation: ZipPathSecurity.EntryValidation): String = when (validation) {
        is ZipPathSecurity.EntryValidation.Valid ->
            if (validation.isDirectory) "DIRECTORY" else "FILE"
        is ZipPathSecurity.EntryValidation.Unsafe ->
            if (validation.reason == ZipPathSecurity.UnsafeReason.FILE_DIRECTORY_CONFLICT) {
                "CONFLICT"
            } else {
                "REJECTED (${validation.reason.userMessage})"
            }
        is ZipPathSecurity.EntryValidation.IgnoredMetadata -> "METADATA (ignored)"
    }

    /**
     * "Before" is simply the entry's own isDirectory flag, since plan entries carry their original
     * classification.
     */
    private fun classificationBeforeReclassification(entry: ZipPlanEntry): String =
        if (entry.isDirectory) "DIRECTORY" else "FILE"

    /**
     * Defers to the session's saved reclassification sets and falls back to the entry's own flag
     * when no session exists.
     */
    private fun classificationAfterReclassification(entry: ZipPlanEntry): String =
        session?.classificationAfterReclassification(entry.normalizedPath, entry.isDirectory)
            ?: classificationBeforeReclassification(entry)

    private fun registeredPathType(normalizedPath: String): String =
        session?.registeredPathType(normalizedPath) ?: "UNKNOWN"

    /**
     * Examples: "videos/intro.mp4" gives "videos"; "intro.mp4" has no slash (index -1) and gives
     * "(package root)"; "/x" has its slash at index 0 and also gives "(package root)"; null or
     * blank gives "(none)".
     */
    private fun parentPath(normalizedPath: String?): String {
        if (normalizedPath.isNullOrBlank()) return "(none)"
        val separator = normalizedPath.lastIndexOf('/')
        return if (separator <= 0) "(package root)" else normalizedPath.substring(0, separator)
    }

    private fun resolvedDestination(normalizedPath: String?): String =
        ZipPathSecurity.resolvedDestinationForDiagnostic(normalizedPath) ?: "(unresolved)"

    /**
     * Returns text for direct use in the log. Null or blank, a leading "/", or any ".." substring
     * gives "false", so a name such as "a..b.mp4" also reports false.
     */
    private fun insideExtractionRoot(normalizedPath: String?): String {
        if (normalizedPath.isNullOrBlank() || normalizedPath.startsWith("/") || normalizedPath.contains("..")) {
            return "false"
        }
        return "true"
    }

    /**
     * Mutable state for one import. It is created by startImport and dropped by logImportComplete
     * or logImportFailed; nothing outside this object reaches it.
     */
    private class TraceSession(context: ZipImportStartContext) {
        /**
         * Wall-clock start time, used by elapsedMillis for the inspection and failure summaries.
         */
        val startTimeMillis: Long = System.currentTimeMillis()
        var packageType: String? = context.packageType
        var entryCount = 0
        var fileCount = 0
        var directoryCount = 0
        var acceptedCount = 0
        var skippedCount = 0
        var rejectedCount = 0
        var installedCount = 0
        var phase: ImportPhase = ImportPhase.INSPECTION
        /**
         * Set by logEntryRejected; a later rejection overwrites an earlier one, so the failure
         * summary names the most recent.
         */
        var failedEntryNumber: Int? = null
        var failedRawEntry: String? = null

        /**
         * A linked map keeps registration order. Registering a path again replaces its type while
         * registerPath still increments the counters again.
         */
        private val pathRegistry = linkedMapOf<String, RecordedPathType>()
        /**
         * One record per logEntryClassification call, in read order. Later steps replace records
         * in place with copies holding the registered type or the post-reclassification class.
         */
        private val inspectedEntries = mutableListOf<InspectedZipEntryRecord>()
        /**
         * Lines kept for the user-copyable failure text, in the order the logger methods appended
         * them.
         */
        private val copyDiagnosticLines = mutableListOf<String>()
        /**
         * Empty until applyReclassification runs, so lookups fall back to each entry's own
         * directory flag before then.
         */
        private var filesAfterReclassification: Set<String> = emptySet()
        private var directoriesAfterReclassification: Set<String> = emptySet()

        fun appendCopyLine(line: String) {
            copyDiagnosticLines.add(line)
        }

        /**
         * Increments before building, so numbering starts at 1 for the first entry of a session.
         */
        fun nextEntry(entry: ZipEntry): ZipEntryMetadata {
            entryCount++
            return ZipEntryMetadata(
                entryNumber = entryCount,
                rawEntryName = entry.name,
                zipEntryIsDirectory = entry.isDirectory,
                compressedSize = entry.compressedSize,
                uncompressedSize = entry.size,
                crc = entry.crc,
                comment = entry.comment,
                method = entry.method,
                threadName = Thread.currentThread().name,
            )
        }

        fun recordInspectedEntry(
            metadata: ZipEntryMetadata,
            classification: String,
            normalizedPath: String?,
        ) {
            inspectedEntries.add(
                InspectedZipEntryRecord(
                    entryNumber = metadata.entryNumber,
                    rawEntryName = metadata.rawEntryName,
                    rawEntryLength = metadata.rawEntryName.length,
                    zipEntryIsDirectory = metadata.zipEntryIsDirectory,
                    compressedSize = metadata.compressedSize,
                    uncompressedSize = metadata.uncompressedSize,
                    classification = classification,
                    normalizedPath = normalizedPath,
                ),
            )
        }

        /**
         * Inferred directories are stored in the registry but not counted, so directoryCount
         * covers only explicitly registered directories.
         */
        fun registerPath(path: String, type: RecordedPathType) {
            pathRegistry[path] = type
            when (type) {
                RecordedPathType.FILE -> fileCount++
                RecordedPathType.DIRECTORY -> directoryCount++
                RecordedPathType.INFERRED_DIRECTORY -> Unit
            }
        }

        /**
         * Only the last record with this path is updated. An earlier record with the same
         * normalised path keeps its previous registered type.
         */
        fun updateRegisteredPathType(path: String?, typeName: String) {
            if (path == null) return
            // Returns -1 when no inspected record has this path, in which case nothing changes.
            val index = inspectedEntries.indexOfLast { it.normalizedPath == path }
            if (index >= 0) {
                inspectedEntries[index] = inspectedEntries[index].copy(registeredPathType = typeName)
            }
        }

        /**
         * Records without a normalised path are left untouched. The directory set is checked
         * before the file set, so a path in both lists counts as a directory.
         */
        fun applyReclassification(
            filesAfter: List<String>,
            directoriesAfter: List<String>,
        ) {
            filesAfterReclassification = filesAfter.toSet()
            directoriesAfterReclassification = directoriesAfter.toSet()
            inspectedEntries.indices.forEach { index ->
                val entry = inspectedEntries[index]
                val path = entry.normalizedPath ?: return@forEach
                val after = when {
                    directoriesAfterReclassification.contains(path) -> "DIRECTORY"
                    filesAfterReclassification.contains(path) -> "FILE"
                    else -> entry.classificationAfterReclassification
                }
                inspectedEntries[index] = entry.copy(classificationAfterReclassification = after)
            }
        }

        /**
         * Same precedence as applyReclassification: directory set, then file set, then the entry's
         * own flag.
         */
        fun classificationAfterReclassification(normalizedPath: String, isDirectory: Boolean): String =
            when {
                directoriesAfterReclassification.contains(normalizedPath) -> "DIRECTORY"
                filesAfterReclassification.contains(normalizedPath) -> "FILE"
                isDirectory -> "DIRECTORY"
                else -> "FILE"
            }

        fun registeredPathType(normalizedPath: String): String =
            pathRegistry[normalizedPath]?.name ?: "UNKNOWN"

        /**
         * Paths at the package root, or with no path at all, are reported as having an existing
         * parent, since the root always exists for this check.
         */
        fun formatRegistryState(normalizedPath: String?): String {
            val existingType = normalizedPath?.let { pathRegistry[it] }
            return buildString {
                appendLine("Destination already exists in registry: ${normalizedPath != null && pathRegistry.containsKey(normalizedPath)}")
                if (normalizedPath != null && pathRegistry.containsKey(normalizedPath)) {
                    appendLine("Existing registry type: $existingType")
                }
                val parent = parentPath(normalizedPath)
                // Compares against parentPath's placeholder strings, so this branch runs only when
                // a real parent path was found.
                if (parent != "(package root)" && parent != "(none)") {
                    val parentExists = pathRegistry.containsKey(parent)
                    appendLine("Parent exists in registry: $parentExists")
                    if (parentExists) {
                        appendLine("Parent registry type: ${pathRegistry[parent]}")
                    }
                } else {
                    appendLine("Parent exists in registry: true")
                    appendLine("Parent registry type: (package root)")
                }
            }.trimEnd()
        }

        /**
         * Prints the current phase, so the same entry read during inspection and during install
         * can be told apart.
         */
        fun formatEntryHeader(metadata: ZipEntryMetadata): String = buildString {
            appendLine("----- ZIP ENTRY #${metadata.entryNumber} (${phase.name}) -----")
            appendLine("Raw entry: ${wrapMarker(metadata.rawEntryName)}")
            appendLine("Raw entry length: ${metadata.rawEntryName.length}")
            appendLine("ZipEntry.isDirectory: ${metadata.zipEntryIsDirectory}")
            appendLine("Compressed size: ${metadata.compressedSize}")
            appendLine("Uncompressed size: ${metadata.uncompressedSize}")
            appendLine("CRC: ${metadata.crc}")
            appendLine("Comment: ${metadata.comment ?: "(none)"}")
            appendLine("Entry method: ${metadata.method}")
            appendLine("External attributes: (not exposed by java.util.zip.ZipEntry)")
            appendLine("Thread: ${metadata.threadName}")
        }

        /**
         * The order is fixed: heading, accumulated copy lines, one summary line per inspected
         * entry, then the rule and exception. trimEnd removes the final newline.
         */
        fun buildCopyDiagnostic(rule: String?, exception: Throwable?): String {
            return buildString {
                appendLine("CRFC ZIP Import Diagnostic")
                // The object's private logSink can be read here because TraceSession is nested
                // inside the object.
                appendLine("Logger implementation: ${ZipImportTraceLogger.logSink::class.java.name}")
                appendLine()
                copyDiagnosticLines.forEach { appendLine(it) }
                appendLine()
                appendLine("Inspected entries:")
                inspectedEntries.forEach { entry ->
                    appendLine(
                        "#${entry.entryNumber} ${entry.rawEntryName} " +
                            "[${entry.classification}] -> ${entry.normalizedPath ?: "(none)"}",
                    )
                }
                appendLine()
                appendLine("Exact rejection rule: ${rule ?: "(unknown)"}")
                exception?.let {
                    appendLine("Exception class: ${it::class.java.name}")
                    appendLine("Exception message: ${it.message ?: "(none)"}")
                }
            }.trimEnd()
        }

        /**
         * Wall-clock difference between now and session creation.
         */
        fun elapsedMillis(): Long = System.currentTimeMillis() - startTimeMillis
    }
}
