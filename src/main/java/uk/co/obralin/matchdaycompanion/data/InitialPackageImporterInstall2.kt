package uk.co.obralin.matchdaycompanion.data

import java.io.FileInputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope

/**
 * Installs a validated package in fixed order: clear replace directories, stream the zip entries,
 * verify each replaced directory, write the manifest, save the index, then optionally promote the
 * match. Any failure returns an ImportOutcome.Failure instead of throwing. The temporary zip is
 * deleted on every path.
 */
private suspend fun CoroutineScope.installPackage(
    importer: InitialPackageImporter,
    validatedPackage: ValidatedInitialPackage,
    onProgress: suspend (ImportProgress) -> Unit,
): ImportOutcome {
    val plan = validatedPackage.plan
    val manifest = plan.manifest
    val totalInstallable = plan.installableFileCount

    ZipImportTraceLogger.beginInstallPhase(totalInstallable)

    var index = importer.indexRepository.loadIndex()
    var homeAdded = 0
    var awayAdded = 0
    var configurationAdded = 0
    var miscellaneousAdded = 0
    var homeReplaced = 0
    var awayReplaced = 0
    var configurationReplaced = 0
    var miscellaneousReplaced = 0
    var processed = 0
    // One timestamp is shared by every installed asset and by the saved index's updatedAt.
    val importedAt = Instant.now().toString()

    // Every replace directory starts at 0, so getValue during verification never throws. The map
    // is immutable and is replaced by a copy on each increment.
    var suppliedByReplaceDirectory = plan.replaceDirectories.associateWith { 0 }
    val replacementCleaner = DirectoryReplacementCleaner(importer.mediaInstaller)
    // Captured before anything changes so a non-match import can log the active match before and
    // after.
    val before = importer.activeMatchRepository.loadActiveMatch()

    return try {
        onProgress(
            ImportProgress(ImportProgressStep.OPENING_PACKAGE, totalFiles = totalInstallable),
        )

        if (plan.replaceDirectories.isNotEmpty()) {
            onProgress(
                ImportProgress(ImportProgressStep.PREPARING_REPLACEMENT_DIRECTORIES, totalFiles = totalInstallable),
            )
        }
        for (replaceDirectory in plan.replaceDirectories) {
            onProgress(
                ImportProgress(
                    ImportProgressStep.CLEARING_REPLACEMENT_DIRECTORY,
                    totalFiles = totalInstallable,
                    detail = "Clearing $replaceDirectory…",
                ),
            )
            // A clear failure returns before any zip entry is read. Only Cleared removes the
            // directory's entries from the index, so files later installed there count as added,
            // not replaced.
            when (val clearResult = replacementCleaner.clearBeforeInstall(replaceDirectory)) {
                is DirectoryReplacementResult.Failure -> {
                    val replacementFailure = clearResult.reason
                    return ImportOutcome.Failure(
                        replacementFailure,
                        diagnostic = clearResult.detailMessage,
                    ).also {
                        ZipImportTraceLogger.logImportFailed(
                            ImportException.replacementDirectoryFailure(clearResult),
                            replacementFailure.message,
                        )
                    }
                }

                is DirectoryReplacementResult.Verified -> Unit
                is DirectoryReplacementResult.Cleared -> {
                    index = replacementCleaner.removeDirectoryFromIndex(index, replaceDirectory)
                }
            }
        }

        onProgress(
            ImportProgress(
                ImportProgressStep.INSTALLING_VIDEOS,
                0,
                totalInstallable,
                detail = "Extracting package…",
            ),
        )

        // Entries are read strictly in sequence, and installAsset consumes the stream positioned
        // at the current entry.
        FileInputStream(validatedPackage.zipFile).use { fileInputStream ->
            ZipInputStream(fileInputStream).use { zipInputStream ->
                var zipEntry: ZipEntry? = zipInputStream.nextEntry
                while (zipEntry != null) {
                    val traceSnapshot = ZipImportTraceLogger.logZipEntry(zipEntry)
                    val transformationTrace = ZipPathSecurity.buildTransformationTrace(
                        zipEntry.name,
                        zipEntry.isDirectory,
                    )
                    val validation = ZipPathSecurity.classifyEntry(
                        entryName = zipEntry.name,
                        isDirectory = zipEntry.isDirectory,
                    )
                    val rules = ZipPathSecurity.evaluateValidationRules(
                        zipEntry.name,
                        transformationTrace,
                        validation,
                    )
                    ZipImportTraceLogger.logEntryClassification(
                        trace = traceSnapshot,
                        transformationTrace = transformationTrace,
                        validation = validation,
                        rules = rules,
                    )

                    // One unsafe entry aborts the whole import. Files installed before it are not
                    // rolled back here, and the index is not saved, since saveIndex is only
                    // reached after the loop.
                    when (validation) {
                        is ZipPathSecurity.EntryValidation.IgnoredMetadata -> {
                            ZipImportTraceLogger.logEntrySkipped(
                                traceSnapshot,
                                reason = "Metadata entry ignored",
                            )
                        }

                        is ZipPathSecurity.EntryValidation.Unsafe -> {
                            return ImportOutcome.Failure.unsafeZipEntry(validation).also { outcome ->
                                ZipImportTraceLogger.logEntryRejected(
                                    traceSnapshot,
                                    validation,
                                    outcome.diagnostic,
                                    exception = null,
                                )
                                ZipImportTraceLogger.logImportFailed(
                                    exception = null,
                                    userMessage = validation.reason.userMessage,
                                    trace = traceSnapshot,
                                )
                            }
                        }

                        is ZipPathSecurity.EntryValidation.Valid -> {
                            val relativePath = validation.normalizedPath
                            // The canonical path drives the index lookup, classification, install
                            // and upsert. The normalized path is used for logging and the
                            // configuration-file test.
                            val canonicalPath = MatchdayPackageAssetPathNormalizer.canonicalInstallPath(relativePath)

                            // Directories and skipped paths are logged as accepted but never
                            // installed or counted in processed. They need their own closeEntry
                            // and nextEntry because continue bypasses the ones at the loop end.
                            if (validation.isDirectory || ZipPathSecurity.shouldSkipForInstallation(relativePath)) {
                                ZipImportTraceLogger.logEntryAccepted(
                                    traceSnapshot,
                                    relativePath = relativePath,
                                )
                                zipInputStream.closeEntry()
                                zipEntry = zipInputStream.nextEntry
                                continue
                            }

                            // An asset already in the index under the same path counts as a replacement.
                            val isReplacement = index?.assets?.any { it.relativePath == canonicalPath } == true
                            val assetType = AssetStoragePaths.classifyAsset(canonicalPath)
                            val step = importer.progressStepFor(assetType)

                            onProgress(
                                ImportProgress(
                                    step = step,
                                    processedFiles = processed,
                                    totalFiles = totalInstallable,
                                ),
                            )

                            // A null result means the write failed and ends the import with
                            // COULD_NOT_WRITE_FILES.
                            val installed = importer.installAsset(
                                relativePath = canonicalPath,
                                zipInputStream = zipInputStream,
                                assetType = assetType,
                                importedAt = importedAt,
                            ) ?: return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also { outcome ->
                                ZipImportTraceLogger.logImportFailed(
                                    exception = Exception(outcome.message),
                                    userMessage = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                                    trace = traceSnapshot,
                                )
                            }

                            ZipImportTraceLogger.logEntryInstalled(
                                trace = traceSnapshot,
                                relativePath = canonicalPath,
                                destinationPath = importer.destinationPathFor(assetType, canonicalPath, installed),
                            )
                            if (PackageConfigPaths.isPlayerNameOverridesJsonPath(canonicalPath)) {
                                PlayerNameOverrideInstallDiagnostics.logInstalled(
                                    indexRepository = importer.indexRepository,
                                    rawEntryName = traceSnapshot.rawEntryName,
                                    relativePath = canonicalPath,
                                    isReplacement = isReplacement,
                                )
                            }
                            ZipImportTraceLogger.logEntryAccepted(
                                traceSnapshot,
                                relativePath = relativePath,
                            )
                            index = importer.indexRepository.upsertAsset(index, installed, manifest.packageId)

                            // VIDEO assets feed the home counters and IMAGE the away counters.
                            // PRIVATE assets split into configuration or miscellaneous by the
                            // normalized path.
                            when (assetType) {
                                AssetMediaType.VIDEO -> {
                                    if (isReplacement) homeReplaced++ else homeAdded++
                                }

                                AssetMediaType.IMAGE -> {
                                    if (isReplacement) awayReplaced++ else awayAdded++
                                }

                                AssetMediaType.PRIVATE -> {
                                    if (AssetStoragePaths.isConfigurationFile(relativePath)) {
                                        if (isReplacement) configurationReplaced++ else configurationAdded++
                                    } else {
                                        if (isReplacement) miscellaneousReplaced++ else miscellaneousAdded++
                                    }
                                }
                            }

                            // Count the files supplied for each replaced directory, checked after install.
                            val replaceDirectory = plan.replaceDirectories.firstOrNull {
                                // firstOrNull means a path under several replace directories
                                // counts only toward the first in plan order.
                                ReplaceDirectoryPolicy.zipPathBelongsToDirectory(canonicalPath, it)
                            }
                            if (replaceDirectory != null) {
                                suppliedByReplaceDirectory = suppliedByReplaceDirectory.toMutableMap().apply {
                                    this[replaceDirectory] = getValue(replaceDirectory) + 1
                                }
                            }

                            // processed counts installed files only, so it can stay below
                            // totalInstallable when entries are skipped.
                            processed += 1
                            onProgress(
                                ImportProgress(
                                    step = step,
                                    processedFiles = processed,
                                    totalFiles = totalInstallable,
                                ),
                            )
                        }
                    }

                    zipInputStream.closeEntry()
                    zipEntry = zipInputStream.nextEntry
                }
            }
        }

        onProgress(
            ImportProgress(ImportProgressStep.VALIDATING_IMPORTED_FILES, processed, totalInstallable),
        )

        var replacementVideosVerified = 0
        var replacementImagesVerified = 0
        // Duplicate diagnostics run once, and only when at least one directory was replaced.
        if (plan.replaceDirectories.isNotEmpty()) {
            DuplicateFileDiagnostic.run(importer.context, plan.replaceDirectories)
            PhysicalDuplicateAccessDiagnostic.run(importer.context)
        }
        for (replaceDirectory in plan.replaceDirectories) {
            // Each directory is checked against the plan's supplied paths and the count actually
            // installed into it, for example 3 installed against 3 supplied.
            val suppliedPaths = plan.suppliedCanonicalPathsForReplaceDirectory(replaceDirectory)
            val declaredCount = suppliedByReplaceDirectory.getValue(replaceDirectory)
            ZipImportTraceLogger.logReplacementVerifyInputs(
                replaceDirectory = replaceDirectory,
                suppliedCanonicalPaths = suppliedPaths,
                suppliedByManifestCount = declaredCount,
            )
            val verifyResult = replacementCleaner.verifyAfterInstall(
                replaceDirectory = replaceDirectory,
                suppliedCanonicalPaths = suppliedPaths,
                declaredCount = declaredCount,
            )
            // Only Verified adds to the replacement totals, and only for VIDEO or IMAGE
            // directories. Cleared at this stage changes nothing.
            when (verifyResult) {
                is DirectoryReplacementResult.Failure -> {
                    return ImportOutcome.Failure(
                        verifyResult.reason,
                        diagnostic = verifyResult.detailMessage,
                    ).also {
                        ZipImportTraceLogger.logImportFailed(
                            ImportException.replacementDirectoryFailure(verifyResult),
                            verifyResult.reason.message,
                        )
                    }
                }

                is DirectoryReplacementResult.Verified -> {
                    when (ReplaceDirectoryPolicy.mediaTypeForDirectory(replaceDirectory)) {
                        AssetMediaType.VIDEO -> replacementVideosVerified += 1
                        AssetMediaType.IMAGE -> replacementImagesVerified += 1
                        else -> Unit
                    }
                }

                is DirectoryReplacementResult.Cleared -> Unit
            }
        }

        // The manifest is written only after every asset is installed and verified. A write
        // failure returns before the index is saved.
        val manifestSaved = importer.privateInstaller.installText(
            "config/installed-package.json",
            manifest.rawJson,
        )
        if (!manifestSaved) {
            return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also {
                ZipImportTraceLogger.logImportFailed(
                    exception = Exception(it.message),
                    userMessage = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                )
            }
        }

        // A missing index becomes an empty one, so the package is still recorded.
        val finalIndex = index ?: ImportedAssetIndex(
            packageId = manifest.packageId,
            updatedAt = importedAt,
            assets = emptyList(),
        )
        // The package id and timestamp are stamped even onto an existing index.
        val completedIndex = finalIndex.copy(packageId = manifest.packageId, updatedAt = importedAt)
        importer.indexRepository.saveIndex(completedIndex)
        MatchdayAvailabilityDiagnostics.logImportedEventAssets(
            importer.context,
            completedIndex,
            importedAt,
        )

        // Reads state back after the save. Assets, manifest and index are already written when
        // this fails.
        if (!importer.indexRepository.hasInstalledPackage()) {
            return ImportOutcome.Failure(ImportFailureReason.INSTALLATION_VERIFICATION_FAILED).also {
                ZipImportTraceLogger.logImportFailed(
                    exception = Exception(it.message),
                    userMessage = ImportFailureReason.INSTALLATION_VERIFICATION_FAILED.message,
                )
            }
        }

        // Active match promotion comes last, after the package is fully recorded.
        val shouldPromote = MatchInstallationGate.shouldPromoteActiveMatch(
            manifestPackageType = plan.manifest.packageType,
            packageMatch = plan.packageMatch,
        )
        val fixtureSummary = if (shouldPromote) {
            onProgress(
                ImportProgress(ImportProgressStep.ACTIVATING_MATCH, processed, totalInstallable),
            )
            val packageMatch = plan.packageMatch!!
            MatchMetadataDiagnostics.logActiveMatchBeforePromotion(importer.activeMatchRepository.loadActiveMatch())
            val promoted = importer.activeMatchRepository.promoteMatch(packageMatch)
            val after = importer.activeMatchRepository.loadActiveMatch()
            MatchMetadataDiagnostics.logActiveMatchAfterPromotion(after, promoted)
            // A failed promotion reports COULD_NOT_WRITE_FILES although assets, manifest and index
            // are already saved.
            if (!promoted) {
                return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also {
                    ZipImportTraceLogger.logImportFailed(
                        exception = Exception(it.message),
                        userMessage = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                    )
                }
            }
            packageMatch.fixtureSummary()
        } else {
            // Non-match packages only log whether the active match changed and emit FINALISING.
            val after = importer.activeMatchRepository.loadActiveMatch()
            MatchMetadataDiagnostics.logNonMatchImportActiveMatch(before, after)
            onProgress(
                ImportProgress(ImportProgressStep.FINALISING, processed, totalInstallable),
            )
            null
        }

        ImportOutcome.Success(
            ImportSuccessResult(
                homeVideosAdded = homeAdded,
                awayVideosAdded = awayAdded,
                configurationFilesAdded = configurationAdded,
                miscellaneousFilesAdded = miscellaneousAdded,
                homeVideosReplaced = homeReplaced,
                awayVideosReplaced = awayReplaced,
                configurationFilesReplaced = configurationReplaced,
                miscellaneousFilesReplaced = miscellaneousReplaced,
                matchActivated = shouldPromote,
                fixtureSummary = fixtureSummary,
                replacementVideosVerified = replacementVideosVerified,
                replacementImagesVerified = replacementImagesVerified,
                packageInfo = manifest.packageInfo,
            ).also { result ->
                ZipImportTraceLogger.logImportComplete(result)
            },
        )
    } catch (exception: Exception) {
        // Any exception, including one from onProgress and a CancellationException, becomes this
        // failure instead of propagating.
        val failure = ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES)
        ZipImportTraceLogger.logImportFailed(
            exception = exception,
            userMessage = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
        )
        failure
    } finally {
        // Runs after early returns inside try as well, so the temporary zip never outlives the
        // call.
        importer.zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
    }
}
