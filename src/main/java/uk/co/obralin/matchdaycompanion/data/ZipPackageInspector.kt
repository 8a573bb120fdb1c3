/*
 * Inspects a package zip in a single streaming pass without extracting it, and returns either a
 * PackageImportPlan or a failed Result carrying an ImportException. inspect classifies every
 * entry's path, stops at the first unsafe entry, collects accepted files and directories, and
 * keeps the text of the manifest and three known config JSON entries. After the stream closes, it
 * reclassifies directory markers, adds inferred parent directories, and runs its checks in a fixed
 * order: wrapper folder, manifest, config path policy, match metadata, config JSON, file/directory
 * conflicts, required structure, installable content and replace directories. Each failure path
 * logs inspection complete with success false, then logs the failure and returns at once. Only the
 * final path logs success.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Holds no state of its own. Everything inspect gathers lives in local variables, and diagnostics
 * go to the ZipImportTraceLogger and ZipPackageConflictInvestigator objects.
 */
class ZipPackageInspector {

    /**
     * Returns a failed Result instead of throwing for every rejection it detects, so callers only
     * need to check the Result. The streams are opened and closed inside this call and are not
     * held after it returns.
     */
    fun inspect(zipFile: File): Result<PackageImportPlan> {
        // Called before the entry loop, so every record call on the investigator further down
        // comes after it in the same inspection.
        ZipPackageConflictInvestigator.begin()
        // Accepted entries are split by the isDirectory flag the validation reports. These two
        // lists are cleared and refilled after reclassification.
        val rawFileEntries = mutableListOf<ZipPlanEntry>()
        val rawDirectoryEntries = mutableListOf<ZipPlanEntry>()
        val ignoredMetadataEntries = mutableListOf<String>()
        // Each of these stays null unless an entry with the matching path is read. If a path
        // occurs twice in the archive, the later entry's text replaces the earlier one.
        var packageJsonContent: String? = null
        var matchJsonContent: String? = null
        var matchdayUpdatesJsonContent: String? = null
        var overridesJsonContent: String? = null
        // Kept only for the override log lines. The size stays -1 when no overrides entry was
        // read.
        var overridesRawEntryName: String? = null
        var overridesByteSize: Long = -1L

        try {
            FileInputStream(zipFile).use { fileInput ->
                ZipInputStream(fileInput).use { zipInput ->
                    var entry: ZipEntry?
                    while (true) {
                        // nextEntry returns null once the archive has no more entries, which is
                        // the only way out of this loop besides a return or an exception.
                        entry = zipInput.nextEntry
                        if (entry == null) break

                        val entryMetadata = ZipImportTraceLogger.logZipEntry(entry)
                        // The transformation trace and the rule outcomes feed only the logger and
                        // the investigator. The when below branches only on classifyEntry's
                        // result.
                        val transformationTrace = ZipPathSecurity.buildTransformationTrace(
                            rawPath = entry.name,
                            zipEntryIsDirectory = entry.isDirectory,
                        )
                        val entryValidation = ZipPathSecurity.classifyEntry(entry.name, entry.isDirectory)
                        val validationOutcome = ZipPathSecurity.evaluateValidationRules(
                            rawPath = entry.name,
                            transformation = transformationTrace,
                            validation = entryValidation,
                        )
                        ZipImportTraceLogger.logEntryClassification(
                            metadata = entryMetadata,
                            transformation = transformationTrace,
                            validation = entryValidation,
                            ruleResults = validationOutcome,
                        )
                        ZipPackageConflictInvestigator.recordZipEntry(
                            metadata = entryMetadata,
                            transformation = transformationTrace,
                            validation = entryValidation,
                        )
                        // Three outcomes. Metadata entries are recorded but not accepted, an
                        // unsafe entry ends inspection at once, and valid entries are collected
                        // and may have their bytes read.
                        when (entryValidation) {
                            is ZipPathSecurity.EntryValidation.IgnoredMetadata -> {
                                ignoredMetadataEntries += entryValidation.rawEntryName
                                ZipImportTraceLogger.logEntrySkipped(entryMetadata, "Metadata entry ignored")
                            }
                            is ZipPathSecurity.EntryValidation.Unsafe -> {
                                // The failure carries the entry's validation details, so the
                                // reported diagnostic names the offending raw entry.
                                val failure = ImportException.unsafeZipEntry(entryValidation)
                                ZipImportTraceLogger.logEntryRejected(
                                    metadata = entryMetadata,
                                    validation = entryValidation,
                                    diagnostic = failure.diagnostic,
                                    exception = failure,
                                )
                                ZipImportTraceLogger.logInspectionComplete(success = false)
                                ZipImportTraceLogger.logImportFailed(
                                    exception = failure,
                                    rule = entryValidation.reason.userMessage,
                                    metadata = entryMetadata,
                                )
                                // Returning from inside the nested use blocks still closes both
                                // the zip stream and the file stream. A return is not an
                                // exception, so the catch below does not turn it into
                                // COULD_NOT_READ_PACKAGE.
                                return Result.failure(failure)
                            }
                            is ZipPathSecurity.EntryValidation.Valid -> {
                                val validEntry = entryValidation
                                val planEntry = ZipPlanEntry(
                                    rawEntryName = validEntry.rawEntryName,
                                    normalizedPath = validEntry.normalizedPath,
                                    isDirectory = validEntry.isDirectory,
                                )
                                // Directory entries never have their bytes read. Only file entries
                                // can supply the manifest or config text.
                                if (validEntry.isDirectory) {
                                    rawDirectoryEntries += planEntry
                                    ZipPackageConflictInvestigator.recordAcceptedEntry(planEntry)
                                    ZipImportTraceLogger.registerAcceptedPath(
                                        normalizedPath = validEntry.normalizedPath,
                                        type = RecordedPathType.DIRECTORY,
                                    )
                                } else {
                                    rawFileEntries += planEntry
                                    ZipPackageConflictInvestigator.recordAcceptedEntry(planEntry)
                                    ZipImportTraceLogger.registerAcceptedPath(
                                        normalizedPath = validEntry.normalizedPath,
                                        type = RecordedPathType.FILE,
                                    )
                                    // Each readBytes call reads what remains of the current
                                    // entry's data. An entry's content is taken when its
                                    // normalized path passes the matching predicate.
                                    if (ZipPathSecurity.isPackageJsonPath(validEntry.normalizedPath)) {
                                        packageJsonContent = zipInput.readBytes().toString(Charsets.UTF_8)
                                    }
                                    if (PackageConfigPaths.isMatchJsonPath(validEntry.normalizedPath)) {
                                        matchJsonContent = zipInput.readBytes().toString(Charsets.UTF_8)
                                    }
                                    if (PackageConfigPaths.isMatchdayUpdatesJsonPath(validEntry.normalizedPath)) {
                                        matchdayUpdatesJsonContent = zipInput.readBytes().toString(Charsets.UTF_8)
                                    }
                                    if (PackageConfigPaths.isPlayerNameOverridesJsonPath(validEntry.normalizedPath)) {
                                        val bytes = zipInput.readBytes()
                                        overridesJsonContent = bytes.toString(Charsets.UTF_8)
                                        overridesRawEntryName = validEntry.rawEntryName
                                        overridesByteSize = bytes.size.toLong()
                                        // Compared only for logging. For example, a raw name of
                                        // "\config\player_name_overrides.json" becomes
                                        // "config/player_name_overrides.json" after the backslash
                                        // swap and trim and gives true, while
                                        // "Config/player_name_overrides.json" gives false.
                                        val canonical = "config/player_name_overrides.json"
                                        val caseSensitive =
                                            validEntry.rawEntryName.replace('\\', '/').trim('/') == canonical
                                        Log.d(
                                            "CRFCPlayerNameOverride",
                                            "zipInspect overridesFound=true " +
                                                "rawEntry=\"${validEntry.rawEntryName}\" " +
                                                "normalised=\"${validEntry.normalizedPath}\" " +
                                                "canonicalExpected=\"$canonical\" " +
                                                "caseSensitiveExactMatch=$caseSensitive " +
                                                "byteSize=${bytes.size}",
                                        )
                                    }
                                }
                                // Reached for both files and directories, after the path has been
                                // registered with the logger and the investigator.
                                ZipImportTraceLogger.logEntryAccepted(
                                    metadata = entryMetadata,
                                    normalizedPath = validEntry.normalizedPath,
                                )
                            }
                        }
                        // Ends the current entry before the loop asks for the next one, whether or
                        // not its bytes were read.
                        zipInput.closeEntry()
                    }
                }
            }
        } catch (exception: Exception) {
            val failure = ImportException(ImportFailureReason.COULD_NOT_READ_PACKAGE)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(exception = failure)
            return Result.failure(failure)
        }

        // Only normalized paths take part in reclassification, so the raw names are kept
        // separately in the snapshot below.
        val rawFiles = rawFileEntries.map { it.normalizedPath }
        val rawDirs = rawDirectoryEntries.map { it.normalizedPath }
        // Snapshot of the entries as read, before directory markers are reclassified
        val entriesBeforeReclassification = rawFileEntries + rawDirectoryEntries
        // Returns the file and directory path lists after directory markers have been moved
        // between them. The before and after lists are logged and recorded side by side.
        val (finalFiles, finalDirs) = ZipPathSecurity.reclassifyDirectoryMarkers(
            filePaths = rawFiles,
            directoryPaths = rawDirs,
        )
        ZipImportTraceLogger.logReclassification(
            filesBefore = rawFiles,
            directoriesBefore = rawDirs,
            filesAfter = finalFiles,
            directoriesAfter = finalDirs,
        )
        ZipPackageConflictInvestigator.recordReclassification(
            filesBefore = rawFiles,
            directoriesBefore = rawDirs,
            filesAfter = finalFiles,
            directoriesAfter = finalDirs,
        )

        // From here on each entry carries its normalized path as both raw and normalized name. The
        // original raw names survive only in entriesBeforeReclassification.
        rawFileEntries.clear()
        // Each rebuilt entry uses the normalized path for both names. For example, a raw entry
        // "media\\a.png" normalized to "media/a.png" now appears as ZipPlanEntry("media/a.png",
        // "media/a.png").
        rawFileEntries.addAll(finalFiles.map { path -> ZipPlanEntry(path, path, isDirectory = false) })
        rawDirectoryEntries.clear()
        rawDirectoryEntries.addAll(
            finalDirs.map { path -> ZipPlanEntry(path, path, isDirectory = true) },
        )

        // Sets drop duplicate normalized paths, so two raw entries that normalize to the same path
        // count once in every check that uses these sets.
        val fileSet = rawFileEntries.map { it.normalizedPath }.toSet()
        val directorySet = rawDirectoryEntries.map { it.normalizedPath }.toSet()
        // This set holds file paths, declared directories and directories implied by file paths.
        // It is passed on as both acceptedFiles and acceptedDirectoryPaths.
        val allValidPaths = buildSet {
            // buildSet merges the three sources, so a directory that is both declared and inferred
            // appears once.
            addAll(fileSet)
            addAll(directorySet)
            addAll(ZipPathSecurity.inferDirectories(fileSet))
        }
        // inferDirectories is computed again here, and at the later call sites, from the same
        // fileSet.
        ZipPathSecurity.inferDirectories(fileSet).forEach { inferredPath ->
            ZipImportTraceLogger.registerAcceptedPath(
                normalizedPath = inferredPath,
                type = RecordedPathType.INFERRED_DIRECTORY,
            )
            // Counts every file under the directory at any depth, not only direct children. With
            // files "media/a.png" and "media/x/b.png", the inferred directory "media" gets 2.
            val expectedChildrenCount = fileSet.count { it.startsWith("$inferredPath/") }
            ZipPackageConflictInvestigator.recordInferredDirectory(
                path = inferredPath,
                childCount = expectedChildrenCount,
            )
        }
        // Runs before the manifest is looked at, so a wrapped package fails with
        // WRAPPING_FOLDER_DETECTED even when it also lacks package.json at the expected path.
        if (ZipPathSecurity.containsWrappingMatchDayFolder(allValidPaths)) {
            ZipImportTraceLogger.logErrorMessage(
                message = "Rejected package because it contains a Match Day wrapper folder",
            )
            val failure = ImportException(ImportFailureReason.WRAPPING_FOLDER_DETECTED)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = ImportFailureReason.WRAPPING_FOLDER_DETECTED.message,
            )
            return Result.failure(failure)
        }

        // No package.json entry was read, so inspection cannot go on.
        val manifestContent = packageJsonContent ?: run {
            val failure = ImportException(ImportFailureReason.PACKAGE_JSON_MISSING)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = ImportFailureReason.PACKAGE_JSON_MISSING.message,
            )
            return Result.failure(failure)
        }

        // A manifest that fails to parse is reported with the same PACKAGE_JSON_MISSING reason as
        // an absent one.
        val manifest = PackageManifestParser.parse(manifestContent) ?: run {
            val failure = ImportException(ImportFailureReason.PACKAGE_JSON_MISSING)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = ImportFailureReason.PACKAGE_JSON_MISSING.message,
            )
            return Result.failure(failure)
        }
        // Runs only after a successful parse, so trace output from here on carries the package
        // type.
        ZipImportTraceLogger.updatePackageType(manifest.packageType)

        // validate returns a failure reason or null. Only a non-null reason stops the import.
        PackageManifestValidator.validate(manifest)?.let { reason ->
            val failure = ImportException(reason)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = reason.message,
            )
            return Result.failure(failure)
        }

        // The policy is checked against actual file paths only, not against declared or inferred
        // directories.
        PackageConfigPaths.validatePathPolicy(fileSet)?.let { pathPolicyError ->
            val failure = ImportException.configPathPolicyViolation(pathPolicyError)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = pathPolicyError.reason.message,
            )
            return Result.failure(failure)
        }

        // The resolver gets the package type, the match.json text (which may be null), and any
        // match data embedded in the manifest. It returns either a resolved match or a reason and
        // a detail message.
        val match = when (
            val matchResolution = MatchMetadataResolver.resolve(
                packageType = manifest.packageType,
                matchJsonText = matchJsonContent,
                packageJsonMatch = manifest.packageMatch,
            )
        ) {
            is MatchMetadataResolver.Resolution.Failure -> {
                val failure = ImportException(
                    reason = matchResolution.reason,
                    detailMessage = matchResolution.detailMessage,
                )
                ZipImportTraceLogger.logInspectionComplete(success = false)
                ZipImportTraceLogger.logImportFailed(
                    exception = failure,
                    rule = matchResolution.reason.message,
                )
                return Result.failure(failure)
            }
            is MatchMetadataResolver.Resolution.Resolved -> matchResolution.match
        }

        // Records which of the two sources existed next to the match that was chosen.
        MatchMetadataDiagnostics.logResolvedPackageMetadata(
            packageId = manifest.packageId,
            packageType = manifest.packageType,
            matchJsonExists = matchJsonContent != null,
            packageJsonMatchExists = manifest.packageMatchPresent,
            resolvedMatch = match,
        )

        // The chain is skipped when no updates file was read. validate returns a config error or
        // null, and only an error reaches the failure block.
        matchdayUpdatesJsonContent
            ?.let(MatchdayUpdatesJsonValidator::validate)
            ?.let { configError ->
                val failure = ImportException.invalidConfigJson(
                    reason = ImportFailureReason.INVALID_MATCHDAY_UPDATES_JSON,
                    error = configError,
                )
                ZipImportTraceLogger.logInspectionComplete(success = false)
                ZipImportTraceLogger.logImportFailed(
                    exception = failure,
                    rule = ImportFailureReason.INVALID_MATCHDAY_UPDATES_JSON.message,
                )
                return Result.failure(failure)
            }

        // The let block ends with a Log.d call, which returns an Int and is never null, so the run
        // block below executes only when no overrides entry was read.
        overridesJsonContent?.let { content ->
            val parsed = PlayerNameOverridesJsonValidator.parse(content)
            // A parse result with an error stops the import. Otherwise its overrides map is used
            // only for the log line below.
            parsed.error?.let { configError ->
                Log.d(
                    "CRFCPlayerNameOverride",
                    "zipInspect overridesValidation=failed " +
                        "rawEntry=\"$overridesRawEntryName\" " +
                        "byteSize=$overridesByteSize " +
                        "detail=${configError.detail}",
                )
                val failure = ImportException.invalidConfigJson(
                    reason = ImportFailureReason.INVALID_PLAYER_NAME_OVERRIDES_JSON,
                    error = configError,
                )
                ZipImportTraceLogger.logInspectionComplete(success = false)
                ZipImportTraceLogger.logImportFailed(
                    exception = failure,
                    rule = ImportFailureReason.INVALID_PLAYER_NAME_OVERRIDES_JSON.message,
                )
                return Result.failure(failure)
            }
            val overrides = parsed.overrides
            // Probe one known key to show whether the mapping was loaded as expected
            val diagKey = "Alex Sample"
            // The lookup result and the mapped value are only logged. The value is logged as
            // "absent" when the key has no mapping.
            val diagHit = diagKey in overrides
            val diagValue = overrides[diagKey] ?: "absent"
            Log.d(
                "CRFCPlayerNameOverride",
                "zipInspect overridesValidation=ok " +
                    "rawEntry=\"$overridesRawEntryName\" " +
                    "byteSize=$overridesByteSize " +
                    "mappingCount=${overrides.size} " +
                    "diagnosticKeyExists=$diagHit " +
                    "diagnosticMappedValue=$diagValue",
            )
        } ?: run {
            Log.d(
                "CRFCPlayerNameOverride",
                "zipInspect overridesFound=false " +
                    "canonicalExpected=\"config/player_name_overrides.json\"",
            )
        }

        // Uses explicit file and directory paths only. Inferred directories are not part of this
        // check.
        val fileDirectoryConflictAnalysis = ZipPathSecurity.analyzeFileDirectoryConflict(
            filePaths = fileSet,
            directoryPaths = directorySet,
        )
        ZipPackageConflictInvestigator.investigateDetectFileDirectoryConflict(
            conflictPath = fileDirectoryConflictAnalysis.conflict?.path,
            filePaths = fileSet,
            directoryPaths = directorySet,
            analysis = fileDirectoryConflictAnalysis,
        )
        ZipImportTraceLogger.logConflictCheck(fileDirectoryConflictAnalysis)
        // Gives the logger both the rebuilt entries and the entries as read, split by their
        // original isDirectory flag, so a conflicting path can be traced back to its raw names.
        ZipImportTraceLogger.logConflictSourceEntries(
            conflictPath = fileDirectoryConflictAnalysis.conflict?.path,
            fileEntries = rawFileEntries,
            directoryEntries = rawDirectoryEntries,
            filesBeforeReclassification = entriesBeforeReclassification.filter { !it.isDirectory },
            directoriesBeforeReclassification = entriesBeforeReclassification.filter { it.isDirectory },
        )
        // A detected conflict is reported as an unsafe zip entry. Its user-facing appendix is
        // built from the full diagnosis input below.
        fileDirectoryConflictAnalysis.conflict?.let { conflict ->
            val conflictPath = conflict.path
            val conflictAppendix = ZipPackageConflictDiagnosis.logAndBuildUserAppendix(
                PackageConflictDiagnosisInput(
                    conflictPath = conflictPath,
                    checkpoint = PackageConflictCheckpoint.DETECT_FILE_DIRECTORY_CONFLICT,
                    filePaths = fileSet,
                    directoryPaths = directorySet,
                    allValidPaths = allValidPaths,
                    directoryEntries = directorySet + ZipPathSecurity.inferDirectories(fileSet),
                    entriesBeforeReclassification = entriesBeforeReclassification,
                    validFiles = rawFileEntries,
                    validDirectories = rawDirectoryEntries,
                    entrySnapshots = ZipPackageConflictInvestigator.entrySnapshotsForDiagnosis(),
                    conflictAnalysis = fileDirectoryConflictAnalysis,
                    structureConflictDetail = conflict,
                ),
            )
            // The diagnostic ties the conflicting path to the appendix, so the user message can
            // include the diagnosis text.
            val entryDiagnostic = UnsafeZipEntryDiagnostic.forFileDirectoryConflict(
                conflictPath = conflictPath,
                conflictDiagnosisAppendix = conflictAppendix,
            )
            val failure = ImportException.unsafeZipEntry(entryDiagnostic)
            // Metadata and validation are null because this rejection concerns the package as a
            // whole, not a single streamed entry.
            ZipImportTraceLogger.logEntryRejected(
                metadata = null,
                validation = null,
                diagnostic = entryDiagnostic,
                conflict = conflict,
                exception = failure,
            )
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = conflict.reason,
            )
            return Result.failure(failure)
        }

        // Declared directories plus those implied by file paths. This is the same union passed as
        // directoryEntries in the conflict diagnosis above.
        val expectedDirectories = directorySet + ZipPathSecurity.inferDirectories(fileSet)

        // Computed before validateRequiredItems and whatever it returns. It is used only when that
        // check fails with UNSAFE_ZIP_ENTRY, and in the investigator call below.
        val unsafePath = PackageStructureValidator.findUnsafePath(
            entryPaths = allValidPaths,
            directoryEntries = expectedDirectories,
            manifest = manifest,
        )
        ZipPackageConflictInvestigator.investigatePackageStructureConflict(
            conflictPath = unsafePath,
            entryPaths = allValidPaths,
            directoryEntries = expectedDirectories,
            filePaths = fileSet,
            directoryPaths = directorySet,
        )
        // Returns a failure reason or null. A null result lets inspection continue to content
        // classification.
        PackageStructureValidator.validateRequiredItems(
            entryPaths = allValidPaths,
            directoryEntries = expectedDirectories,
            manifest = manifest,
        )?.let { structureFailure ->
            if (structureFailure == ImportFailureReason.UNSAFE_ZIP_ENTRY) {
                // The appendix and the per-entry diagnostic exist only when findUnsafePath named a
                // path. Without one, the failure falls back to a plain ImportException, and the
                // logged rule falls back to the reason's message.
                val appendix = unsafePath?.let {
                    ZipPackageConflictDiagnosis.logAndBuildUserAppendix(
                        PackageConflictDiagnosisInput(
                            conflictPath = it,
                            checkpoint = PackageConflictCheckpoint.PACKAGE_STRUCTURE_VALIDATOR,
                            filePaths = fileSet,
                            directoryPaths = directorySet,
                            allValidPaths = allValidPaths,
                            directoryEntries = expectedDirectories,
                            entriesBeforeReclassification = entriesBeforeReclassification,
                            validFiles = rawFileEntries,
                            validDirectories = rawDirectoryEntries,
                            entrySnapshots = ZipPackageConflictInvestigator.entrySnapshotsForDiagnosis(),
                            conflictAnalysis = null,
                            structureConflictDetail = null,
                        ),
                    )
                }
                val entryDiagnostic = unsafePath?.let { conflictPath ->
                    UnsafeZipEntryDiagnostic.forFileDirectoryConflict(
                        conflictPath = conflictPath,
                        conflictDiagnosisAppendix = appendix,
                    )
                }
                val failure = entryDiagnostic?.let { ImportException.unsafeZipEntry(it) }
                    ?: ImportException(structureFailure)
                // The entry rejection is logged only when there is a diagnostic to attach, and the
                // overall failure is logged either way.
                if (entryDiagnostic != null) {
                    ZipImportTraceLogger.logEntryRejected(
                        metadata = null,
                        validation = null,
                        diagnostic = entryDiagnostic,
                        exception = failure,
                    )
                }
                ZipImportTraceLogger.logInspectionComplete(success = false)
                ZipImportTraceLogger.logImportFailed(
                    exception = failure,
                    rule = entryDiagnostic?.rule ?: structureFailure.message,
                )
                return Result.failure(failure)
            }
            // Any other structure failure gets a detail message naming the first missing item,
            // when missingPackageFileMessage can find one.
            val failure = ImportException(
                reason = structureFailure,
                detailMessage = missingPackageFileMessage(
                    acceptedFiles = allValidPaths,
                    manifest = manifest,
                    reason = structureFailure,
                ),
            )
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = structureFailure.message,
            )
            return Result.failure(failure)
        }

        // Entries for which shouldSkipForInstallation is true stay in validFileEntries but are
        // excluded from classification and from the installable count.
        val contentFiles = rawFileEntries.filter { !ZipPathSecurity.shouldSkipForInstallation(it.normalizedPath) }
        // Each content file is classified three times, once per filter. A file whose type is none
        // of the three is in no media list but is still counted in installableFileCount.
        val videoFiles = contentFiles.filter {
            AssetStoragePaths.classifyAsset(it.normalizedPath) == AssetMediaType.VIDEO
        }
        val imageFiles = contentFiles.filter {
            AssetStoragePaths.classifyAsset(it.normalizedPath) == AssetMediaType.IMAGE
        }
        val privateFiles = contentFiles.filter {
            AssetStoragePaths.classifyAsset(it.normalizedPath) == AssetMediaType.PRIVATE
        }

        // The decision rests only on how many content files remain after skipped paths are
        // removed.
        if (!PackageManifestValidator.hasInstallableContent(contentFiles.size)) {
            val failure = ImportException(ImportFailureReason.NO_SUPPORTED_CONTENT)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = ImportFailureReason.NO_SUPPORTED_CONTENT.message,
            )
            return Result.failure(failure)
        }

        val contentFilePaths = contentFiles.map { it.normalizedPath }
        // Declared replace directories are checked against installable paths only, not against
        // skipped files or directories.
        val replaceValidation = ReplaceDirectoryValidator.validate(
            declaredDirectories = manifest.replaceDirectories,
            installablePaths = contentFilePaths,
        )
        replaceValidation.failure?.let { replaceFailure ->
            val failure = ImportException.replaceDirectoryViolation(replaceFailure)
            ZipImportTraceLogger.logInspectionComplete(success = false)
            ZipImportTraceLogger.logImportFailed(
                exception = failure,
                rule = replaceFailure.reason.message,
            )
            return Result.failure(failure)
        }

        // Only the normalized form returned by the validator goes into the plan, not the
        // directories as declared.
        val normalizedReplaceDirectories = replaceValidation.normalizedDirectories

        // The only success log. Every earlier exit logged success false.
        ZipImportTraceLogger.logInspectionComplete(success = true)
        // validFileEntries and validDirectoryEntries hold the rebuilt entries, whose raw and
        // normalized names are both normalized paths.
        return Result.success(
            PackageImportPlan(
                zipFile = zipFile,
                manifest = manifest,
                validFileEntries = rawFileEntries,
                validDirectoryEntries = rawDirectoryEntries,
                ignoredMetadataEntries = ignoredMetadataEntries,
                videoEntries = videoFiles,
                imageEntries = imageFiles,
                privateEntries = privateFiles,
                installableFileCount = contentFiles.size,
                allValidPaths = allValidPaths,
                packageMatch = match,
                replaceDirectories = normalizedReplaceDirectories,
                installableFilePaths = contentFilePaths,
            ),
        )
    }

    /**
     * Builds a detail message naming the first missing item, or returns null when the reason is
     * not one of the two missing-item reasons or nothing missing can be found.
     */
    private fun missingPackageFileMessage(
        acceptedFiles: Set<String>,
        manifest: PackageManifest,
        reason: ImportFailureReason,
    ): String? {
        // For REQUIRED_FILE_MISSING, this picks the first required file not accepted. For example,
        // requiredFiles ["a.json", "b.json"] with only "a.json" present gives "b.json".
        // REQUIRED_STRUCTURE_MISSING looks at required directories first and falls back to
        // required files.
        val missingPath = when (reason) {
            ImportFailureReason.REQUIRED_FILE_MISSING ->
                manifest.requiredFiles.firstOrNull { it !in acceptedFiles }
            ImportFailureReason.REQUIRED_STRUCTURE_MISSING ->
                manifest.requiredDirectories.firstOrNull { required ->
                    !ZipPathSecurity.directoryExistsInPackage(acceptedFiles, required)
                } ?: manifest.requiredFiles.firstOrNull { it !in acceptedFiles }
            else -> null
        } ?: return null
        // The result is the reason's message, a blank line, a heading line and the missing path.
        // trimEnd removes the newline left by the last appendLine.
        return buildString {
            appendLine(reason.message)
            appendLine()
            appendLine("Missing package file:")
            appendLine(missingPath)
        }.trimEnd()
    }
}
