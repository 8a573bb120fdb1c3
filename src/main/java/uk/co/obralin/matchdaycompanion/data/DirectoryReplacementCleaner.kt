/*
 * Replaces a package directory's media in two checked phases around an extraction that happens
 * elsewhere: clearBeforeInstall deletes the directory's MediaStore rows through
 * MediaAssetInstaller and accepts only a verified-empty result, and verifyAfterInstall re-queries
 * the rows afterwards and compares them with the supplied zip paths. removeDirectoryFromIndex
 * drops the same directory's records from the asset index without touching MediaStore. Both phases
 * derive the media type and RELATIVE_PATH from ReplaceDirectoryPolicy and fail early for roots it
 * does not recognise. For video directories the shared MatchdayVideoUriResolver state is
 * invalidated after a successful clear and lifted only after a successful verification. Every
 * failure uses REPLACEMENT_DIRECTORY_NOT_CLEARED, with a multi-line detail message, and each phase
 * writes a debug log.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoUriResolver

/**
 * Clears a replacement directory's MediaStore rows and asset-index entries before extraction,
 * and verifies the directory contents after installation.
 */
class DirectoryReplacementCleaner(private val mediaInstaller: MediaAssetInstaller) {

    /**
     * Result is Cleared only when the installer reports verifiedEmpty; unsupported roots,
     * installer exceptions and leftover rows all become Failure, so callers should extract only
     * after Cleared.
     */
    fun clearBeforeInstall(directoryRoot: String): DirectoryReplacementResult {
        // Both lookups must succeed before MediaStore is touched; an unknown root fails here with
        // nothing deleted.
        val mediaType =
            ReplaceDirectoryPolicy.mediaTypeForDirectory(directoryRoot)
                ?: return directoryFailure(directoryRoot, "Unsupported replacement directory")
        val canonicalRelativePath =
            ReplaceDirectoryPolicy.installedDestinationForDirectory(directoryRoot)
                ?: return directoryFailure(directoryRoot, "Unsupported replacement directory")

        // Any exception from the clear is turned into a Failure instead of propagating, using the
        // exception message or, when that is null, the exception's simple class name.
        val clearResult = try {
            mediaInstaller.clearPackageDirectoryCompletely(directoryRoot, mediaType)
        } catch (e: Exception) {
            return directoryFailure(
                directoryRoot,
                "MediaStore query failed while clearing replacement directory: " +
                    (e.message ?: e.javaClass.simpleName),
            )
        }

        // Logged before the verdict so a failed clear still leaves its full row and delete trail
        // in the log.
        logClearPhase(directoryRoot, canonicalRelativePath, clearResult)

        if (!clearResult.verifiedEmpty) {
            // If the clear result carries no remaining items, MediaStore is queried again so the
            // failure message can still list what is left.
            val remaining = clearResult.remainingItems.ifEmpty {
                mediaInstaller.listPublishedItemsInPackageDirectory(directoryRoot, mediaType)
            }
            return DirectoryReplacementResult.Failure(
                reason = ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED,
                detailMessage = buildCouldNotClearMessage(
                    directoryRoot = directoryRoot,
                    canonicalRelativePath = canonicalRelativePath,
                    clearResult = clearResult,
                    remainingItems = remaining,
                ),
                remainingDisplayNames = remaining.map { it.displayName }.toSet(),
            )
        }

        // Invalidation happens only after the directory is confirmed empty; a failed clear leaves
        // resolver state untouched.
        if (mediaType == AssetMediaType.VIDEO) {
            MatchdayVideoUriResolver.invalidateDirectory(directoryRoot)
        }

        // cacheInvalidated is true exactly when the directory holds video, matching the
        // invalidation just above.
        return DirectoryReplacementResult.Cleared(
            directoryRoot = directoryRoot,
            canonicalRelativePath = canonicalRelativePath,
            clearResult = clearResult,
            cacheInvalidated = mediaType == AssetMediaType.VIDEO,
        )
    }

    /**
     * A null index stays null; otherwise a copy is returned that keeps every record except those
     * whose relativePath the policy places under directoryRoot.
     */
    fun removeDirectoryFromIndex(
        currentIndex: ImportedAssetIndex?,
        directoryRoot: String,
    ): ImportedAssetIndex? =
        currentIndex?.copy(
            assets = currentIndex.assets.filterNot { record ->
                ReplaceDirectoryPolicy.zipPathBelongsToDirectory(record.relativePath, directoryRoot)
            },
        )

    /**
     * Verification compares identity sets rather than raw counts, and also requires the
     * installer's filesInstalled counter to equal the number of supplied paths.
     */
    fun verifyAfterInstall(
        directoryRoot: String,
        suppliedZipPaths: Set<String>,
        filesInstalled: Int,
    ): DirectoryReplacementResult {
        val mediaType =
            ReplaceDirectoryPolicy.mediaTypeForDirectory(directoryRoot)
                ?: return directoryFailure(directoryRoot, "Unsupported replacement directory")
        val canonicalRelativePath =
            ReplaceDirectoryPolicy.installedDestinationForDirectory(directoryRoot)
                ?: return directoryFailure(directoryRoot, "Unsupported replacement directory")

        // Chooses the identity scheme used on both sides: a path inside the replacement directory
        // when nested paths count, otherwise a bare file name.
        val nestedIdentity =
            AssetStoragePaths.packageDirectoryIncludesNestedMediaStorePaths(directoryRoot)
        // Built as a set, so supplied paths that map to the same identity collapse into one
        // expected entry.
        val expectedIdentities = suppliedZipPaths
            .map { zipPath -> replacementIdentity(directoryRoot, zipPath, nestedIdentity) }
            .toSet()
        val actualItems =
            mediaInstaller.listPublishedItemsInPackageDirectory(directoryRoot, mediaType)
        val actualIdentities = actualItems
            .map { item -> mediaStoreIdentity(directoryRoot, item, nestedIdentity) }
            .toSet()
        // Counts distinct identities, not rows, so two rows with the same identity count once
        // here.
        val actualIdentityCount = actualIdentities.size

        // Example: expected {a.mp4, b.mp4} against actual {a.mp4, c.mp4} gives missing {b.mp4} and
        // unexpected {c.mp4}.
        val missingFilenames = expectedIdentities - actualIdentities
        val unexpectedFilenames = actualIdentities - expectedIdentities
        // Installed names that are numbered duplicates of an expected name.
        val duplicateFilenames = if (nestedIdentity) {
            // Numbered-duplicate detection is skipped when identities include nested paths.
            emptySet()
        } else {
            // A name counts only when it is not itself expected but is a numbered duplicate of
            // some expected name; such names are already in unexpectedFilenames, so the later
            // union adds nothing new and only makes the intent explicit.
            actualIdentities.filter { actual ->
                actual !in expectedIdentities && expectedIdentities.any { expected ->
                    AssetStoragePaths.isNumberedDuplicateDisplayName(expected, actual)
                }
            }.toSet()
        }

        // Every condition must hold. Example: two supplied paths, filesInstalled 2, and only a.mp4
        // found gives a count of 1 instead of 2 and a missing b.mp4, so verification fails.
        val verified = filesInstalled == suppliedZipPaths.size &&
            actualIdentityCount == expectedIdentities.size &&
            missingFilenames.isEmpty() &&
            unexpectedFilenames.isEmpty() &&
            duplicateFilenames.isEmpty()

        // This report covers only the post-install phase, so the clear-phase row counters
        // are always zero here.
        val report = DirectoryReplacementReport(
            directoryRoot = directoryRoot,
            canonicalRelativePath = canonicalRelativePath,
            existingRowsBeforeDelete = 0,
            deleteOperationResult = 0,
            rowsRemainingAfterDelete = 0,
            suppliedReplacementFileCount = suppliedZipPaths.size,
            filesInstalled = filesInstalled,
            finalRows = actualIdentityCount,
            replacementVerified = verified,
            cacheInvalidated = mediaType == AssetMediaType.VIDEO,
            failureReason = if (verified) {
                // failureReason is null exactly when verified, which logVerifyPhase relies on for
                // its Reason line.
                null
            } else {
                "final directory contents did not match supplied replacement set"
            },
        )

        // Written for both outcomes; duplicates are reported together with the unexpected names.
        logVerifyPhase(
            report = report,
            expectedDisplayNames = expectedIdentities,
            actualItems = actualItems,
            missingNames = missingFilenames,
            unexpectedNames = unexpectedFilenames + duplicateFilenames,
        )

        if (!verified) {
            // The per-row dump is written only on failure, to keep the success log short.
            logVerifyFailureRows(
                directoryRoot = directoryRoot,
                expectedIdentities = expectedIdentities,
                actualItems = actualItems,
                filesInstalled = filesInstalled,
            )
            // remainingDisplayNames receives identities, so in nested mode these are paths within
            // the directory, not bare display names.
            return DirectoryReplacementResult.Failure(
                reason = ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED,
                detailMessage = buildVerificationFailureMessage(
                    directoryRoot = directoryRoot,
                    canonicalRelativePath = canonicalRelativePath,
                    expectedCount = expectedIdentities.size,
                    actualCount = actualIdentityCount,
                    missingNames = missingFilenames,
                    unexpectedNames = unexpectedFilenames + duplicateFilenames,
                ),
                remainingDisplayNames = actualIdentities,
            )
        }

        // The video invalidation set during the clear is lifted only on verified success; a failed
        // verification leaves the directory invalidated.
        if (mediaType == AssetMediaType.VIDEO) {
            MatchdayVideoUriResolver.clearDirectoryInvalidation(directoryRoot)
        }
        return DirectoryReplacementResult.Verified(report)
    }

    /** MediaStore device identity inside the replacement directory (not full collection-relative path). */
    private fun replacementIdentity(
        directoryRoot: String,
        zipPath: String,
        includeNestedMediaStorePaths: Boolean,
    ): String =
        if (includeNestedMediaStorePaths) {
            // Nested mode keeps the zip entry's subpath relative to the replacement directory, so
            // files with the same name in different subfolders stay distinct.
            ReplaceDirectoryPolicy.relativePathWithinReplaceDirectory(zipPath, directoryRoot)
        } else {
            // Flat mode reduces the zip path to the private file name, which is compared with
            // MediaStore display names.
            AssetStoragePaths.privateFileName(zipPath)
        }

    /**
     * Mirrors replacementIdentity for a MediaStore row so that the expected and actual sets can be
     * compared directly.
     */
    private fun mediaStoreIdentity(
        directoryRoot: String,
        item: MediaStoreMediaItem,
        includeNestedMediaStorePaths: Boolean,
    ): String {
        // Flat mode compares bare display names only.
        if (!includeNestedMediaStorePaths) {
            return item.displayName
        }
        // Without a known destination, no subpath can be derived, so the bare display name is
        // used.
        val canonicalParent = ReplaceDirectoryPolicy.installedDestinationForDirectory(directoryRoot)
            ?: return item.displayName
        // Both paths are canonicalised before the parent prefix is stripped, so differing slashes
        // do not leave a stray prefix; a row whose canonical path is the parent plus sub/ yields
        // the identity sub/<displayName>.
        val relativeWithin = AssetStoragePaths.canonicalizeMediaStoreRelativePath(item.relativePath)
            .removePrefix(AssetStoragePaths.canonicalizeMediaStoreRelativePath(canonicalParent))
            .trim('/')
        // A row sitting directly in the destination has nothing left after stripping and gets the
        // bare display name, matching a top-level zip entry.
        return if (relativeWithin.isEmpty()) {
            item.displayName
        } else {
            "$relativeWithin/${item.displayName}"
        }
    }

    /**
     * Used for failures found before or outside MediaStore row checks; the message carries no row
     * listing.
     */
    private fun directoryFailure(
        directoryRoot: String,
        detail: String,
    ): DirectoryReplacementResult.Failure =
        DirectoryReplacementResult.Failure(
            reason = ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED,
            detailMessage = buildString {
                // Blank lines separate the reason, the root and the detail; trimEnd removes the
                // final newline that appendLine leaves.
                appendLine(ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED.message)
                appendLine()
                appendLine(directoryRoot)
                appendLine()
                appendLine(detail)
            }.trimEnd(),
        )

    /**
     * Sections for failed child paths, failed deletions and remaining files appear only when they
     * have entries, so a short message means those lists were empty.
     */
    private fun buildCouldNotClearMessage(
        directoryRoot: String,
        canonicalRelativePath: String,
        clearResult: PackageDirectoryClearResult,
        remainingItems: List<MediaStoreMediaItem>,
    ): String =
        buildString {
            appendLine(ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED.message)
            appendLine()
            appendLine(directoryRoot)
            if (clearResult.failedChildPaths.isNotEmpty()) {
                appendLine()
                appendLine("Could not remove:")
                clearResult.failedChildPaths.forEach { appendLine(it) }
            }
            appendLine()
            appendLine(canonicalRelativePath)
            appendLine()
            appendLine("MediaStore collection: ${clearResult.collectionUri}")
            appendLine("Remaining rows: ${clearResult.rowsRemainingAfterDelete}")
            // A delete counts as failed when the row was not verified gone, whatever the delete
            // API returned.
            val failedDeletes = clearResult.deleteResults.filter { !it.verifiedGone }
            if (failedDeletes.isNotEmpty()) {
                appendLine()
                appendLine("Failed deletions:")
                failedDeletes.forEach { delete ->
                    appendLine(
                        "${delete.packageRelativeChildPath} | ${delete.uri} | " +
                            "deleteApi=${delete.deleteApiResult} verifiedGone=${delete.verifiedGone}",
                    )
                }
            }
            if (remainingItems.isNotEmpty()) {
                appendLine()
                appendLine("Remaining files:")
                // Sorted by display name so repeated failures produce the same order and are easy
                // to compare.
                remainingItems.sortedBy { it.displayName }.forEach { item ->
                    val packagePath = AssetStoragePaths.packageRelativePathFromMediaStoreItem(
                        item.relativePath,
                        item.displayName,
                    )
                    appendLine("$packagePath | ${item.uri} | ${item.relativePath}")
                }
            }
        }.trimEnd()

    /**
     * Both name lists are sorted so the message is stable across runs even though the sets have no
     * fixed order.
     */
    private fun buildVerificationFailureMessage(
        directoryRoot: String,
        canonicalRelativePath: String,
        expectedCount: Int,
        actualCount: Int,
        missingNames: Set<String>,
        unexpectedNames: Set<String>,
    ): String =
        buildString {
            appendLine(ImportFailureReason.REPLACEMENT_DIRECTORY_NOT_CLEARED.message)
            appendLine()
            appendLine(directoryRoot)
            appendLine()
            appendLine(canonicalRelativePath)
            appendLine()
            appendLine("Expected $expectedCount files, found $actualCount")
            if (missingNames.isNotEmpty()) {
                appendLine()
                appendLine("Missing files:")
                missingNames.sorted().forEach { appendLine(it) }
            }
            if (unexpectedNames.isNotEmpty()) {
                appendLine()
                appendLine("Unexpected files:")
                unexpectedNames.sorted().forEach { appendLine(it) }
            }
        }.trimEnd()

    /**
     * Logs the clear phase only; extraction has not run yet, which is why the destination line
     * says pending and the extracted count is a fixed 0.
     */
    private fun logClearPhase(
        directoryRoot: String,
        canonicalRelativePath: String,
        clearResult: PackageDirectoryClearResult,
    ) {
        Log.d(
            TAG,
            buildString {
                appendLine("Replacement entry: $directoryRoot")
                appendLine("Resolved destination: ${ReplaceDirectoryPolicy.matchDayDisplayDestination(directoryRoot)}")
                appendLine("MediaStore RELATIVE_PATH: $canonicalRelativePath")
                appendLine("Existing destination removed: ${clearResult.verifiedEmpty}")
                appendLine("Destination recreated: pending extract")
                appendLine("Files extracted: 0")
                // Readability is reported as the clear verdict, since no files exist yet to read.
                appendLine("Final destination readable: ${clearResult.verifiedEmpty}")
                appendLine("MediaStore collection: ${clearResult.collectionUri}")
                appendLine("Existing rows before delete: ${clearResult.existingRowsBeforeDelete}")
                appendLine("Delete operation result: ${clearResult.deleteOperationResult}")
                appendLine("Rows remaining after delete: ${clearResult.rowsRemainingAfterDelete}")
                clearResult.deleteResults.forEach { delete ->
                    appendLine(
                        "Child delete: ${delete.packageRelativeChildPath} | uri=${delete.uri} | " +
                            "api=${delete.deleteApiResult} | verifiedGone=${delete.verifiedGone}",
                    )
                }
                clearResult.remainingItems.forEach { item ->
                    val packagePath = AssetStoragePaths.packageRelativePathFromMediaStoreItem(
                        item.relativePath,
                        item.displayName,
                    )
                    appendLine("Child remaining: $packagePath | ${item.uri}")
                }
                // The two reasons are checked independently, so a log can show failed delete
                // verifications even when no rows remain.
                if (!clearResult.allDeletesSucceeded) {
                    appendLine("Reason: one or more delete operations failed verification")
                }
                if (!clearResult.verifiedEmpty) {
                    appendLine("Reason: rows remain after directory clear")
                    clearResult.failedChildPaths.forEach { child ->
                        appendLine("Could not remove: $child")
                    }
                }
            }.trimEnd(),
        )
    }

    /**
     * Dumps every counted row with its collection, to show whether stray rows came from another
     * collection or path.
     */
    private fun logVerifyFailureRows(
        directoryRoot: String,
        expectedIdentities: Set<String>,
        actualItems: List<MediaStoreMediaItem>,
        filesInstalled: Int,
    ) {
        Log.d(
            TAG,
            buildString {
                appendLine("Replacement verify FAILED: $directoryRoot")
                // Wall-clock millis let this dump be matched against other log lines from the same
                // import.
                appendLine("Timestamp: ${System.currentTimeMillis()}")
                appendLine("Expected identities: ${expectedIdentities.size}")
                appendLine("Actual MediaStore rows: ${actualItems.size}")
                appendLine("Files installed counter: $filesInstalled")
                appendLine("Phase: post-extract MediaStore re-query (not asset-index)")
                actualItems.sortedBy { it.displayName }.forEach { item ->
                    appendLine(
                        "Counted row: displayName=${item.displayName} | " +
                            "relativePath=${item.relativePath} | uri=${item.uri} | " +
                            "collection=${collectionLabel(item.uri)}",
                    )
                }
                // An empty expected set alongside existing rows points at zip paths that never
                // mapped into this directory, not at a failed install.
                if (expectedIdentities.isEmpty() && actualItems.isNotEmpty()) {
                    appendLine(
                        "Hint: expected set empty while MediaStore has rows — " +
                            "supplied zip paths may not have been canonicalised into $directoryRoot",
                    )
                }
            }.trimEnd(),
        )
    }

    /**
     * Substring checks run in order and the first match wins; "/file" also matches longer segments
     * that start with it.
     */
    private fun collectionLabel(uri: String): String =
        when {
            uri.contains("/video/") -> "Video.Media"
            uri.contains("/images/") -> "Images.Media"
            uri.contains("/file") -> "Files"
            else -> "unknown"
        }

    /**
     * Logs the post-install phase; the removal and recreation lines are fixed to true because
     * verification is reached only after a clear.
     */
    private fun logVerifyPhase(
        report: DirectoryReplacementReport,
        expectedDisplayNames: Set<String>,
        actualItems: List<MediaStoreMediaItem>,
        missingNames: Set<String>,
        unexpectedNames: Set<String>,
    ) {
        // Example: a verified replacement with zero supplied files and zero rows counts as
        // readable, but a verified one with supplied files and no rows would not.
        val finalReadable = report.replacementVerified && (report.finalRows > 0 || report.suppliedReplacementFileCount == 0)
        Log.d(
            TAG,
            buildString {
                appendLine("Replacement entry: ${report.directoryRoot}")
                appendLine("Resolved destination: ${ReplaceDirectoryPolicy.matchDayDisplayDestination(report.directoryRoot)}")
                appendLine("MediaStore RELATIVE_PATH: ${report.canonicalRelativePath}")
                appendLine("Existing destination removed: true")
                appendLine("Destination recreated: true")
                appendLine("Files extracted: ${report.filesInstalled}")
                appendLine("Final destination readable: $finalReadable")
                appendLine("Rows found after installation: ${report.finalRows}")
                appendLine("Replacement verified: ${report.replacementVerified}")
                if (expectedDisplayNames.isNotEmpty()) {
                    appendLine("Expected filenames: ${expectedDisplayNames.sorted().joinToString()}")
                }
                actualItems.forEach { item ->
                    appendLine("Installed row: ${item.displayName} | ${item.relativePath}")
                }
                if (missingNames.isNotEmpty()) {
                    appendLine("Missing filenames: ${missingNames.sorted().joinToString()}")
                }
                if (unexpectedNames.isNotEmpty()) {
                    appendLine("Unexpected filenames: ${unexpectedNames.sorted().joinToString()}")
                }
                if (!report.replacementVerified) {
                    // Falls back to a generic text if failureReason is null, although
                    // verifyAfterInstall sets it whenever verification fails.
                    appendLine("Reason: ${report.failureReason ?: "verification failed"}")
                }
            }.trimEnd(),
        )
    }

    companion object {
        /**
         * Shared tag for both phase logs, so one filter shows the full clear-and-verify sequence.
         */
        private const val TAG = "CRFCZipImport"
    }
}
