/*
 * Installs a package zip that has already been validated. It clears any directories the plan marks
 * for replacement, then streams each zip entry through path checks into media or private storage
 * and records it in the imported-asset index. After that it verifies the replaced directories,
 * saves the manifest and index, and may promote the package's match to active. Progress goes out
 * through onProgress at each phase, and every failure path logs and returns an
 * ImportOutcome.Failure. The index is passed as a local value through each upsert and saved once
 * near the end. The temporary zip is deleted in a finally block whatever the outcome.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.io.FileInputStream
import java.io.InputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each instance builds its own installers and repositories from the given Context. install is the
 * only public path that writes anything.
 */
class InitialPackageImporter(private val context: Context) {
    private val mediaInstaller = MediaAssetInstaller(context)
    private val privateInstaller = PrivateAssetInstaller(context)
    private val indexRepository = ImportedAssetIndexRepository(context)
    private val activeMatchRepository = ActiveMatchRepository(context)
    private val zipSourcePreparer = ZipSourcePreparer(context)

    /**
     * The work runs inside the IO dispatcher, so onProgress is called from that context. The
     * returned outcome is always Success or Failure, because exceptions are turned into a Failure
     * below.
     */
    suspend fun install(
        validatedPackage: ValidatedInitialPackage,
        onProgress: suspend (ImportProgress) -> Unit
    ): ImportOutcome = withContext(Dispatchers.IO) {
        installPackage(validatedPackage, onProgress)
    }

    /**
     * Only deletes the temporary zip and writes nothing to storage or the index. install deletes
     * the same zip itself in its finally block.
     */
    fun discard(validatedPackage: ValidatedInitialPackage) {
        zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
    }

    /**
     * The CoroutineScope receiver lets this be called from inside the withContext block in
     * install; the body does not use the receiver.
     */
    private suspend fun CoroutineScope.installPackage(
        validatedPackage: ValidatedInitialPackage,
        onProgress: suspend (ImportProgress) -> Unit,
    ): ImportOutcome {
        val plan = validatedPackage.plan
        val manifest = plan.manifest
        // This total is the filesTotal in every progress report, while processed counts only the
        // entries actually installed in the loop below.
        val totalInstallable = plan.installableFileCount

        ZipImportTraceLogger.beginInstallPhase(totalInstallable)

        // The index may be null, which the ?. lookups below allow for. Each upsert returns a new
        // value that replaces it.
        var index = indexRepository.loadIndex()
        var videosAdded = 0
        var imagesAdded = 0
        var configurationAdded = 0
        var miscellaneousAdded = 0
        var videosReplaced = 0
        var imagesReplaced = 0
        var configurationReplaced = 0
        var miscellaneousReplaced = 0
        var processed = 0
        // One timestamp is shared by every installed asset and by the saved index's importedAt.
        val importedAt = Instant.now().toString()

        // Every replace directory starts at zero, so the getValue calls further down find a key
        // even for a directory that received no files.
        var suppliedByReplaceDirectory = plan.replaceDirectories.associateWith { 0 }
        val replacementCleaner = DirectoryReplacementCleaner(mediaInstaller)
        // This snapshot is taken before any change and is compared with the later state only when
        // no match is promoted.
        val before = activeMatchRepository.loadActiveMatch()

        // Every early return inside this try still runs the finally block, so the temporary zip is
        // removed on each path.
        return try {
            onProgress(
                ImportProgress(ImportProgressStep.OPENING_PACKAGE, filesTotal = totalInstallable),
            )

            if (plan.replaceDirectories.isNotEmpty()) {
                onProgress(
                    ImportProgress(ImportProgressStep.PREPARING_REPLACEMENT_DIRECTORIES, filesTotal = totalInstallable),
                )
            }
            // All replace directories are cleared before any entry is extracted, and a Failure
            // stops the import before any file is written. Verified leaves the index as it is,
            // while Cleared removes the directory's assets from it.
            for (replaceDirectory in plan.replaceDirectories) {
                onProgress(
                    ImportProgress(
                        ImportProgressStep.CLEARING_REPLACEMENT_DIRECTORY,
                        filesTotal = totalInstallable,
                        statusMessage = "Clearing $replaceDirectory…",
                    ),
                )
                when (val clearResult = replacementCleaner.clearBeforeInstall(replaceDirectory)) {
                    is DirectoryReplacementResult.Failure -> {
                        val replacementFailure = clearResult.reason
                        return ImportOutcome.Failure(
                            replacementFailure,
                            detailMessage = clearResult.detailMessage,
                        ).also {
                            ZipImportTraceLogger.logImportFailed(
                                ImportException.replacementDirectoryFailure(clearResult),
                                replacementFailure.message,
                            )
                        }
                    }

                    is DirectoryReplacementResult.Verified -> Unit
                    is DirectoryReplacementResult.Cleared -> {
                        // Dropping these index entries means a file reinstalled into a cleared
                        // directory is counted as added rather than replaced, because
                        // isReplacement looks it up in this index.
                        index = replacementCleaner.removeDirectoryFromIndex(index, replaceDirectory)
                    }
                }
            }

            onProgress(
                ImportProgress(
                    ImportProgressStep.INSTALLING_VIDEOS,
                    0,
                    totalInstallable,
                    statusMessage = "Extracting package…",
                ),
            )

            // Entries are read one after another from the temporary file. installAsset reads each
            // entry's body from the same stream, so it must run while the stream sits on the
            // current entry.
            FileInputStream(validatedPackage.zipFile).use { fileInputStream ->
                ZipInputStream(fileInputStream).use { zipInputStream ->
                    var zipEntry: ZipEntry? = zipInputStream.nextEntry
                    while (zipEntry != null) {
                        // The trace snapshot, transformation trace and rule results feed logging
                        // only. The classification alone decides what happens to the entry.
                        val traceSnapshot = ZipImportTraceLogger.logZipEntry(zipEntry)
                        val transformationTrace = ZipPathSecurity.buildTransformationTrace(
                            zipEntry.name,
                            zipEntry.isDirectory,
                        )
                        val validation = ZipPathSecurity.classifyEntry(
                            rawPath = zipEntry.name,
                            zipEntryIsDirectory = zipEntry.isDirectory,
                        )
                        val rules = ZipPathSecurity.evaluateValidationRules(
                            zipEntry.name,
                            transformationTrace,
                            validation,
                        )
                        ZipImportTraceLogger.logEntryClassification(
                            metadata = traceSnapshot,
                            transformation = transformationTrace,
                            validation = validation,
                            ruleResults = rules,
                        )

                        // Metadata entries are skipped and not counted. An unsafe path ends the
                        // import at once, so no further entries are read and the index is never
                        // saved. Valid entries go on to install.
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
                                        rule = validation.reason.userMessage,
                                        metadata = traceSnapshot,
                                    )
                                }
                            }

                            is ZipPathSecurity.EntryValidation.Valid -> {
                                val relativePath = validation.normalizedPath
                                val canonicalPath = MatchdayPackageAssetPathNormalizer.canonicalInstallPath(relativePath)

                                // Directories and paths marked to skip are logged as accepted but
                                // are neither installed nor counted. Because continue bypasses the
                                // advance at the bottom of the loop, the stream must move on here,
                                // or the same entry would be handled again forever.
                                if (validation.isDirectory || ZipPathSecurity.shouldSkipForInstallation(relativePath)) {
                                    ZipImportTraceLogger.logEntryAccepted(
                                        traceSnapshot,
                                        normalizedPath = relativePath,
                                    )
                                    zipInputStream.closeEntry()
                                    zipEntry = zipInputStream.nextEntry
                                    continue
                                }

                                // An asset already in the index under the same path counts as a replacement.
                                val isReplacement = index?.assets?.any { it.relativePath == canonicalPath } == true
                                // The type comes from the canonical path, while the
                                // configuration-or-other split further down uses the normalized
                                // relativePath.
                                val assetType = AssetStoragePaths.classifyAsset(canonicalPath)
                                val step = progressStepFor(assetType)

                                // Each file reports progress twice: before install with the
                                // earlier count, and after with the count raised. For example, the
                                // third installed file of ten reports 2/10 and then 3/10.
                                onProgress(
                                    ImportProgress(
                                        step = step,
                                        filesCompleted = processed,
                                        filesTotal = totalInstallable,
                                    ),
                                )

                                // A null result means the installer could not write the file. The
                                // import then stops with COULD_NOT_WRITE_FILES, leaving the rest
                                // of the zip unread.
                                val installed = installAsset(
                                    relativePath = canonicalPath,
                                    zipInputStream = zipInputStream,
                                    assetType = assetType,
                                    importedAt = importedAt,
                                ) ?: return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also { outcome ->
                                    ZipImportTraceLogger.logImportFailed(
                                        exception = Exception(outcome.message),
                                        rule = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                                        metadata = traceSnapshot,
                                    )
                                }

                                ZipImportTraceLogger.logEntryInstalled(
                                    metadata = traceSnapshot,
                                    normalizedPath = canonicalPath,
                                    destinationPath = destinationPathFor(assetType, canonicalPath, installed),
                                )
                                // A player-name-overrides JSON file gets an extra diagnostic log,
                                // which records whether it replaced an indexed file.
                                if (PackageConfigPaths.isPlayerNameOverridesJsonPath(canonicalPath)) {
                                    PlayerNameOverrideInstallDiagnostics.logInstalled(
                                        indexRepository = indexRepository,
                                        sourceZipEntry = traceSnapshot.rawEntryName,
                                        intendedDestination = canonicalPath,
                                        wasExisting = isReplacement,
                                    )
                                }
                                ZipImportTraceLogger.logEntryAccepted(
                                    traceSnapshot,
                                    normalizedPath = relativePath,
                                )
                                // The upsert comes after isReplacement was computed, so that flag
                                // reflects the index before this entry. A second entry with the
                                // same canonical path in the same zip would therefore count as a
                                // replacement.
                                index = indexRepository.upsertAsset(index, installed, manifest.packageId)

                                // VIDEO assets feed the video counters and IMAGE the image counters.
                                // PRIVATE assets split into configuration or miscellaneous by the
                                // normalized path.
                                when (assetType) {
                                    AssetMediaType.VIDEO -> {
                                        if (isReplacement) videosReplaced++ else videosAdded++
                                    }

                                    AssetMediaType.IMAGE -> {
                                        if (isReplacement) imagesReplaced++ else imagesAdded++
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
                                    // Only the first matching directory in the plan's order
                                    // receives the count, so with nested replace directories a
                                    // file counts only toward the one listed first.
                                    ReplaceDirectoryPolicy.zipPathBelongsToDirectory(canonicalPath, it)
                                }
                                if (replaceDirectory != null) {
                                    // The map is copied with the new value on each increment. For
                                    // example, a directory at 2 becomes 3 in a fresh map.
                                    suppliedByReplaceDirectory = suppliedByReplaceDirectory.toMutableMap().apply {
                                        this[replaceDirectory] = getValue(replaceDirectory) + 1
                                    }
                                }

                                // processed rises only after the file is written and upserted into
                                // the index, so skipped and metadata entries never add to it.
                                processed += 1
                                onProgress(
                                    ImportProgress(
                                        step = step,
                                        filesCompleted = processed,
                                        filesTotal = totalInstallable,
                                    ),
                                )
                            }
                        }

                        // closeEntry skips any unread bytes of the current entry before the stream
                        // moves to the next one.
                        zipInputStream.closeEntry()
                        zipEntry = zipInputStream.nextEntry
                    }
                }
            }

            onProgress(
                ImportProgress(ImportProgressStep.VALIDATING_IMPORTED_FILES, processed, totalInstallable),
            )

            // These count the replace directories that passed verification, by media type, and are
            // reported as video and image directories replaced.
            var replacementVideosVerified = 0
            var replacementImagesVerified = 0
            // The duplicate-file diagnostics run only when the plan has replace directories.
            if (plan.replaceDirectories.isNotEmpty()) {
                DuplicateFileDiagnostic.run(context, plan.replaceDirectories)
                PhysicalDuplicateAccessDiagnostic.run(context)
            }
            // Each replace directory is checked against the canonical paths the plan says were
            // supplied for it and the number actually installed. A Failure here returns after
            // files were written but before the manifest and index are saved.
            for (replaceDirectory in plan.replaceDirectories) {
                val suppliedPaths = plan.suppliedCanonicalPathsForReplaceDirectory(replaceDirectory)
                val installedCount = suppliedByReplaceDirectory.getValue(replaceDirectory)
                ZipImportTraceLogger.logReplacementVerifyInputs(
                    directoryRoot = replaceDirectory,
                    suppliedCanonicalPaths = suppliedPaths,
                    filesInstalled = installedCount,
                )
                val verifyResult = replacementCleaner.verifyAfterInstall(
                    directoryRoot = replaceDirectory,
                    suppliedZipPaths = suppliedPaths,
                    filesInstalled = installedCount,
                )
                when (verifyResult) {
                    is DirectoryReplacementResult.Failure -> {
                        return ImportOutcome.Failure(
                            verifyResult.reason,
                            detailMessage = verifyResult.detailMessage,
                        ).also {
                            ZipImportTraceLogger.logImportFailed(
                                ImportException.replacementDirectoryFailure(verifyResult),
                                verifyResult.reason.message,
                            )
                        }
                    }

                    is DirectoryReplacementResult.Verified -> {
                        // Only video and image directories are counted; a Verified directory of
                        // any other type, and any Cleared result, adds nothing.
                        when (ReplaceDirectoryPolicy.mediaTypeForDirectory(replaceDirectory)) {
                            AssetMediaType.VIDEO -> replacementVideosVerified += 1
                            AssetMediaType.IMAGE -> replacementImagesVerified += 1
                            else -> Unit
                        }
                    }

                    is DirectoryReplacementResult.Cleared -> Unit
                }
            }

            // The raw manifest JSON is written to private storage after all assets. If that fails,
            // the import returns before the index is saved.
            val manifestSaved = privateInstaller.installText(
                "config/installed-package.json",
                manifest.rawJson,
            )
            if (!manifestSaved) {
                return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also {
                    ZipImportTraceLogger.logImportFailed(
                        exception = Exception(it.message),
                        rule = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                    )
                }
            }

            // If no index existed and nothing was upserted, an empty one is created. In either
            // case the packageId and importedAt are then set to this package's values.
            val finalIndex = index ?: ImportedAssetIndex(
                packageId = manifest.packageId,
                importedAt = importedAt,
                assets = emptyList(),
            )
            val completedIndex = finalIndex.copy(packageId = manifest.packageId, importedAt = importedAt)
            indexRepository.saveIndex(completedIndex)
            MatchdayAvailabilityDiagnostics.logImportedEventAssets(
                context,
                completedIndex,
                importedAt,
            )

            // After saving, the repository must report an installed package, or the import fails
            // with INSTALLATION_VERIFICATION_FAILED even though the files and index were written.
            if (!indexRepository.hasInstalledPackage()) {
                return ImportOutcome.Failure(ImportFailureReason.INSTALLATION_VERIFICATION_FAILED).also {
                    ZipImportTraceLogger.logImportFailed(
                        exception = Exception(it.message),
                        rule = ImportFailureReason.INSTALLATION_VERIFICATION_FAILED.message,
                    )
                }
            }

            // The gate decides from the package type and the plan's match whether the match
            // becomes active.
            val shouldPromote = MatchInstallationGate.shouldPromoteActiveMatch(
                packageType = plan.manifest.packageType,
                packageMatch = plan.packageMatch,
            )
            val fixtureSummary = if (shouldPromote) {
                onProgress(
                    ImportProgress(ImportProgressStep.ACTIVATING_MATCH, processed, totalInstallable),
                )
                // packageMatch is asserted non-null here. If it were null, the
                // NullPointerException would be caught below and reported as
                // COULD_NOT_WRITE_FILES.
                val packageMatch = plan.packageMatch!!
                MatchMetadataDiagnostics.logActiveMatchBeforePromotion(activeMatchRepository.loadActiveMatch())
                val promoted = activeMatchRepository.promoteMatch(packageMatch)
                val after = activeMatchRepository.loadActiveMatch()
                MatchMetadataDiagnostics.logActiveMatchAfterPromotion(after, promoted)
                // A failed promotion returns COULD_NOT_WRITE_FILES after the manifest and index
                // have already been saved.
                if (!promoted) {
                    return ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES).also {
                        ZipImportTraceLogger.logImportFailed(
                            exception = Exception(it.message),
                            rule = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
                        )
                    }
                }
                packageMatch.fixtureSummary()
            } else {
                // Without promotion, the active match before and after the import is logged,
                // FINALISING is the last progress step, and the fixture summary is null.
                val after = activeMatchRepository.loadActiveMatch()
                MatchMetadataDiagnostics.logNonMatchImportActiveMatch(before, after)
                onProgress(
                    ImportProgress(ImportProgressStep.FINALISING, processed, totalInstallable),
                )
                null
            }

            // The added and replaced counts per category come from the loop.
            // matchConfigurationProcessed is true only when the match was promoted.
            ImportOutcome.Success(
                ImportSuccessResult(
                    videosInstalled = videosAdded,
                    imagesInstalled = imagesAdded,
                    configurationFilesInstalled = configurationAdded,
                    otherFilesInstalled = miscellaneousAdded,
                    videosReplaced = videosReplaced,
                    imagesReplaced = imagesReplaced,
                    configurationFilesReplaced = configurationReplaced,
                    otherFilesReplaced = miscellaneousReplaced,
                    matchConfigurationProcessed = shouldPromote,
                    loadedMatchSummary = fixtureSummary,
                    videoDirectoriesReplaced = replacementVideosVerified,
                    imageDirectoriesReplaced = replacementImagesVerified,
                    packageInfo = manifest.packageInfo,
                ).also { result ->
                    ZipImportTraceLogger.logImportComplete(result)
                },
            )
        } catch (exception: Exception) {
            // Any exception from the streams, installers, repositories or onProgress becomes
            // COULD_NOT_WRITE_FILES. That includes a CancellationException, which is returned as a
            // Failure here rather than rethrown.
            val failure = ImportOutcome.Failure(ImportFailureReason.COULD_NOT_WRITE_FILES)
            ZipImportTraceLogger.logImportFailed(
                exception = exception,
                rule = ImportFailureReason.COULD_NOT_WRITE_FILES.message,
            )
            failure
        } finally {
            // This runs after a success, every early return and any caught exception, so the
            // temporary zip never outlives this call.
            zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
        }
    }

    /**
     * Sends the current entry's bytes to the installer for its type and builds the index record.
     * VIDEO and IMAGE assets record a content URI, while PRIVATE assets record a private storage
     * path. It returns null whenever the installer reports failure.
     */
    private fun installAsset(
        relativePath: String,
        zipInputStream: InputStream,
        assetType: AssetMediaType,
        importedAt: String
    ): ImportedAsset? {
        val privateFileName = AssetStoragePaths.privateFileName(relativePath)
        return when (assetType) {
            AssetMediaType.VIDEO -> {
                val uri = mediaInstaller.installVideo(relativePath, zipInputStream) ?: return null
                ImportedAsset(
                    relativePath = relativePath,
                    mediaType = AssetMediaType.VIDEO,
                    contentUri = uri.toString(),
                    privatePath = null,
                    displayName = privateFileName,
                    importedAt = importedAt
                )
            }

            AssetMediaType.IMAGE -> {
                val uri = mediaInstaller.installImage(relativePath, zipInputStream) ?: return null
                ImportedAsset(
                    relativePath = relativePath,
                    mediaType = AssetMediaType.IMAGE,
                    contentUri = uri.toString(),
                    privatePath = null,
                    displayName = privateFileName,
                    importedAt = importedAt
                )
            }

            AssetMediaType.PRIVATE -> {
                if (!privateInstaller.installFile(relativePath, zipInputStream)) return null
                ImportedAsset(
                    relativePath = relativePath,
                    mediaType = AssetMediaType.PRIVATE,
                    contentUri = null,
                    privatePath = AssetStoragePaths.privateStorageRelativePath(relativePath),
                    displayName = privateFileName,
                    importedAt = importedAt
                )
            }
        }
    }

    /**
     * Used only for the install log line. For PRIVATE assets it prefers the path stored on the
     * asset and falls back to one derived from the path.
     */
    private fun destinationPathFor(assetType: AssetMediaType, normalizedPath: String, asset: ImportedAsset): String = when (assetType) {
        AssetMediaType.VIDEO -> AssetStoragePaths.videoDisplayPath(normalizedPath)
        AssetMediaType.IMAGE -> AssetStoragePaths.imageDisplayPath(normalizedPath)
        AssetMediaType.PRIVATE -> asset.privatePath ?: AssetStoragePaths.privateStorageRelativePath(normalizedPath)
    }

    /**
     * All PRIVATE assets show as INSTALLING_CONFIGURATION, including files that are later counted
     * as miscellaneous rather than configuration.
     */
    private fun progressStepFor(assetType: AssetMediaType): ImportProgressStep = when (assetType) {
        AssetMediaType.VIDEO -> ImportProgressStep.INSTALLING_VIDEOS
        AssetMediaType.IMAGE -> ImportProgressStep.INSTALLING_IMAGES
        AssetMediaType.PRIVATE -> ImportProgressStep.INSTALLING_CONFIGURATION
    }
}
