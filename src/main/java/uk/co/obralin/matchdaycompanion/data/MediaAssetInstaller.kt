/*
 * Installs video and image files from an import stream into MediaStore through a gateway, and
 * lists or removes the rows in package directories. installVideo and installImage derive the
 * display name, relative path and MIME type from the archive-relative path. installMediaInternal
 * then looks for existing rows, prunes numbered duplicates, and chooses between insert, overwrite
 * in place, or delete and reinsert; the outcome is logged and returned as a Uri.
 * clearPackageDirectoryCompletely queries a package directory, deletes the rows grouped by
 * replacement identity, and queries again to report and log what survived. PRIVATE media never
 * reaches MediaStore on any of these paths.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.InputStream

/**
 * All MediaStore access goes through the gateway, so tests can pass a fake; the class holds no
 * other state.
 */
class MediaAssetInstaller(
    private val mediaStoreGateway: MediaStoreMediaGateway,
) {
    /**
     * Uses the Android-backed gateway, so installs made through this constructor return null below
     * API 29 (see installMediaInternal).
     */
    constructor(context: Context) : this(AndroidMediaStoreMediaGateway(context))

    /**
     * Always stored as video/mp4 whatever the file extension; returns null when the install fails
     * or is skipped on an older API level.
     */
    fun installVideo(
        zipRelativePath: String,
        input: InputStream,
    ): Uri? {
        return installMedia(
            zipRelativePath = zipRelativePath,
            input = input,
            collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
            mimeType = "video/mp4",
            mediaStoreRelativePath = AssetStoragePaths.videoMediaStoreRelativePath(zipRelativePath),
            logicalPath = AssetStoragePaths.videoDisplayPath(zipRelativePath),
            isPackageOwnedDirectory = AssetStoragePaths::isPackageOwnedVideoMediaStoreDirectory,
            mediaType = AssetMediaType.VIDEO,
        )
    }

    /**
     * Unlike video, the MIME type is derived from the archive path, so the same method serves
     * different image formats.
     */
    fun installImage(
        zipRelativePath: String,
        input: InputStream,
    ): Uri? {
        return installMedia(
            zipRelativePath = zipRelativePath,
            input = input,
            collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
            mimeType = AssetStoragePaths.mimeTypeForImage(zipRelativePath),
            mediaStoreRelativePath = AssetStoragePaths.imageMediaStoreRelativePath(zipRelativePath),
            logicalPath = AssetStoragePaths.imageDisplayPath(zipRelativePath),
            isPackageOwnedDirectory = AssetStoragePaths::isPackageOwnedImageMediaStoreDirectory,
            mediaType = AssetMediaType.IMAGE,
        )
    }

    /**
     * Returns false without deleting when the URI has no metadata or its relative path is outside
     * the managed directory for mediaType. PRIVATE always returns false here; otherwise the result
     * is whatever the gateway's delete returns.
     */
    fun deleteManagedMedia(
        uriString: String,
        mediaType: AssetMediaType,
    ): Boolean {
        val metadata = mediaStoreGateway.queryItemMetadata(uriString) ?: return false
        if (!isManagedMediaStoreDirectory(metadata.relativePath, mediaType)) {
            return false
        }
        return mediaStoreGateway.delete(uriString)
    }

    fun clearPackageDirectoryCompletely(
        packageDirectoryRoot: String,
        mediaType: AssetMediaType,
    ): PackageDirectoryClearResult {
        // A null canonical path, which PRIVATE always yields, returns an empty result without
        // querying MediaStore.
        val canonicalRelativePath =
            canonicalPackageDirectoryPath(packageDirectoryRoot, mediaType)
                ?: return PackageDirectoryClearResult(
                    canonicalRelativePath = "",
                    collectionUri = "",
                    existingRowsBeforeDelete = 0,
                    deleteResults = emptyList(),
                    rowsRemainingAfterDelete = 0,
                )
        val collectionUri = mediaStoreGateway.replacementDirectoryCollectionUri()
        // The root entry decides whether rows in subdirectories count, and the same flag feeds
        // both queries so the before and after sets cover the same rows.
        val includesNested =
            AssetStoragePaths.packageDirectoryIncludesNestedMediaStorePaths(packageDirectoryRoot)

        val beforeItems = mediaStoreGateway.queryItemsInReplacementDirectory(
            canonicalDirectoryPath = canonicalRelativePath,
            includeNestedPaths = includesNested,
        )
        // Deletes every queried row, grouped by replacement identity; this step does not consult
        // isManagedMediaStoreDirectory, so the canonical path chosen above is what bounds the
        // deletion.
        val deleteResults = deleteReplacementIdentitiesWithResults(beforeItems)
        // The second query shows what the provider still holds after the deletes. It is deduped
        // with the same listing rule that listPublishedItemsInPackageDirectory applies.
        val afterItems = MediaStoreReplacementIdentity.dedupeForListing(
            mediaStoreGateway.queryItemsInReplacementDirectory(
                canonicalDirectoryPath = canonicalRelativePath,
                includeNestedPaths = includesNested,
            )
        )

        logReplacementDirectoryClear(
            manifestEntry = packageDirectoryRoot,
            canonicalRelativePath = canonicalRelativePath,
            collectionUri = collectionUri,
            beforeItems = MediaStoreReplacementIdentity.dedupeForDeletion(beforeItems),
            deleteResults = deleteResults,
            afterItems = afterItems,
        )

        return PackageDirectoryClearResult(
            canonicalRelativePath = canonicalRelativePath,
            collectionUri = collectionUri,
            existingRowsBeforeDelete = MediaStoreReplacementIdentity.dedupeForDeletion(beforeItems).size,
            deleteResults = deleteResults,
            rowsRemainingAfterDelete = afterItems.size,
            remainingItems = afterItems,
        )
    }

    fun countPublishedItemsInPackageDirectory(
        packageDirectoryRoot: String,
        mediaType: AssetMediaType,
    ): Int {
        // The count is taken after listing dedupe, so it counts deduped items rather than raw
        // rows.
        return listPublishedItemsInPackageDirectory(packageDirectoryRoot, mediaType).size
    }

    fun listPublishedDisplayNamesInPackageDirectory(
        packageDirectoryRoot: String,
        mediaType: AssetMediaType,
    ): Set<String> {
        // Converting to a set collapses items that share a display name, such as the same file
        // name in two nested directories, so this set can be smaller than
        // countPublishedItemsInPackageDirectory.
        return listPublishedItemsInPackageDirectory(packageDirectoryRoot, mediaType)
            .map { it.displayName }
            .toSet()
    }

    internal fun listPublishedItemsInPackageDirectory(
        packageDirectoryRoot: String,
        mediaType: AssetMediaType,
    ): List<MediaStoreMediaItem> {
        // Returns an empty list, with no query, when no canonical path exists for the type.
        val canonicalRelativePath =
            canonicalPackageDirectoryPath(packageDirectoryRoot, mediaType) ?: return emptyList()
        return MediaStoreReplacementIdentity.dedupeForListing(
            mediaStoreGateway.queryItemsInReplacementDirectory(
                canonicalDirectoryPath = canonicalRelativePath,
                includeNestedPaths =
                    AssetStoragePaths.packageDirectoryIncludesNestedMediaStorePaths(packageDirectoryRoot),
            )
        )
    }

    /**
     * PRIVATE has no MediaStore directory and gives null; for video and image, any null from
     * AssetStoragePaths passes through unchanged.
     */
    private fun canonicalPackageDirectoryPath(
        packageDirectoryRoot: String,
        mediaType: AssetMediaType,
    ): String? {
        return when (mediaType) {
            AssetMediaType.VIDEO ->
                AssetStoragePaths.canonicalVideoPackageDirectoryRelativePath(packageDirectoryRoot)
            AssetMediaType.IMAGE ->
                AssetStoragePaths.canonicalImagePackageDirectoryRelativePath(packageDirectoryRoot)
            AssetMediaType.PRIVATE -> null
        }
    }

    private fun packageOwnedDirectoryCheck(
        mediaType: AssetMediaType,
    ): (String) -> Boolean = when (mediaType) {
        AssetMediaType.VIDEO -> AssetStoragePaths::isPackageOwnedVideoMediaStoreDirectory
        AssetMediaType.IMAGE -> AssetStoragePaths::isPackageOwnedImageMediaStoreDirectory
        AssetMediaType.PRIVATE -> { _ -> false }
    }

    /**
     * Does the same work as installMedia but returns the full report without logging or Uri
     * parsing, so tests can assert on the operation, counts and finalUri. With a fake gateway, the
     * API-level shortcut in installMediaInternal never applies.
     */
    internal fun installMediaForTests(
        zipRelativePath: String,
        input: InputStream,
        collectionUri: String,
        mimeType: String,
        mediaStoreRelativePath: String,
        logicalPath: String,
        isPackageOwnedDirectory: (String) -> Boolean,
        mediaType: AssetMediaType,
    ): MediaAssetInstallReport {
        return installMediaInternal(
            zipRelativePath = zipRelativePath,
            input = input,
            collectionUri = collectionUri,
            mimeType = mimeType,
            mediaStoreRelativePath = mediaStoreRelativePath,
            logicalPath = logicalPath,
            isPackageOwnedDirectory = isPackageOwnedDirectory,
            mediaType = mediaType,
        )
    }

    /**
     * Every report is logged, including skipped and failed ones; a null finalUri gives a null Uri.
     */
    private fun installMedia(
        zipRelativePath: String,
        input: InputStream,
        collectionUri: String,
        mimeType: String,
        mediaStoreRelativePath: String,
        logicalPath: String,
        isPackageOwnedDirectory: (String) -> Boolean,
        mediaType: AssetMediaType,
    ): Uri? {
        val report = installMediaInternal(
            zipRelativePath = zipRelativePath,
            input = input,
            collectionUri = collectionUri,
            mimeType = mimeType,
            mediaStoreRelativePath = mediaStoreRelativePath,
            logicalPath = logicalPath,
            isPackageOwnedDirectory = isPackageOwnedDirectory,
            mediaType = mediaType,
        )
        logInstallReport(report)
        return report.finalUri?.let(::parseUri)
    }

    private fun installMediaInternal(
        zipRelativePath: String,
        input: InputStream,
        collectionUri: String,
        mimeType: String,
        mediaStoreRelativePath: String,
        logicalPath: String,
        isPackageOwnedDirectory: (String) -> Boolean,
        mediaType: AssetMediaType,
    ): MediaAssetInstallReport {
        // The real MediaStore gateway is only used for installs on API 29 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && mediaStoreGateway is AndroidMediaStoreMediaGateway) {
            // The skip is reported as INSERT_NEW with a null finalUri and zero counts, so callers
            // see a failed install; the input stream is never read.
            return MediaAssetInstallReport(
                logicalPath = logicalPath,
                existingMatchCount = 0,
                chosenExistingUri = null,
                operation = MediaAssetInstallOperation.INSERT_NEW,
                finalUri = null,
                duplicateCleanupCount = 0,
            )
        }

        // The same archive path always maps to the same display name, which is what lets the
        // exact-match lookup find rows from earlier installs.
        val displayName = AssetStoragePaths.privateFileName(zipRelativePath)
        val exactMatches = mediaStoreGateway.queryExactMatches(
            collectionUri = collectionUri,
            displayName = displayName,
            relativePath = mediaStoreRelativePath,
        )
        // Numbered duplicate siblings of this name are removed before the operation is chosen.
        val duplicateCleanupCount = cleanupNumberedDuplicates(
            collectionUri = collectionUri,
            displayName = displayName,
            mediaStoreRelativePath = mediaStoreRelativePath,
            isPackageOwnedDirectory = isPackageOwnedDirectory,
            mediaType = mediaType,
        )
        // Re-queries only when cleanup deleted something. For example, 1 exact match and 2
        // numbered siblings deleted gives a fresh query, while 0 deleted reuses the first result.
        // existingMatchCount in the report still comes from the first query.
        val afterCleanup = if (duplicateCleanupCount > 0) {
            mediaStoreGateway.queryExactMatches(collectionUri, displayName, mediaStoreRelativePath)
        } else {
            exactMatches
        }

        val chosenOld = afterCleanup.firstOrNull()
        val operation: MediaAssetInstallOperation
        val finalUri: String?

        when {
            // No existing row, so a fresh pending row is inserted and filled.
            afterCleanup.isEmpty() -> {
                operation = MediaAssetInstallOperation.INSERT_NEW
                finalUri = insertNewMedia(collectionUri, displayName, mediaStoreRelativePath, mimeType, input)
            }
            afterCleanup.size == 1 -> {
                // A single match is rewritten in place so it keeps its URI. If that fails before
                // the input is read, the row is deleted and a fresh one is inserted.
                var inputRead = false
                // chosenOld is non-null here because the list has exactly one element.
                val overwritten = overwriteInPlace(chosenOld!!.uri, input, mimeType) { inputRead = true }
                if (overwritten != null) {
                    operation = MediaAssetInstallOperation.OVERWRITE_IN_PLACE
                    finalUri = overwritten
                } else {
                    // Deleting here covers failures where overwriteInPlace returned before
                    // deleting the row itself, such as a refused pending update. Rows outside a
                    // managed directory stay in place, and failed deletes are ignored.
                    deleteManagedItems(afterCleanup, mediaType)
                    operation = MediaAssetInstallOperation.DELETE_AND_REINSERT
                    // The input can be read only once, so a failure after the copy began fails.
                    finalUri = if (inputRead) null else insertNewMedia(collectionUri, displayName, mediaStoreRelativePath, mimeType, input)
                }
            }
            else -> {
                // With two or more matches, every managed one is deleted and one fresh row is
                // inserted. For example, 3 managed matches give 3 delete calls, then one insert,
                // with existingMatchCount 3. Failed deletes do not stop the insert.
                deleteManagedItems(afterCleanup, mediaType)
                operation = MediaAssetInstallOperation.DELETE_AND_REINSERT
                finalUri = insertNewMedia(collectionUri, displayName, mediaStoreRelativePath, mimeType, input)
            }
        }

        // chosenExistingUri is the first post-cleanup match, even when that row was later deleted.
        return MediaAssetInstallReport(
            logicalPath = logicalPath,
            existingMatchCount = exactMatches.size,
            chosenExistingUri = chosenOld?.uri,
            operation = operation,
            finalUri = finalUri,
            duplicateCleanupCount = duplicateCleanupCount,
        )
    }

    /**
     * Returns the number of rows actually deleted, and returns 0 without querying when the target
     * path is not package-owned. A sibling is deleted only if isNumberedDuplicateDisplayName
     * matches it to the base name and its own relative path is managed.
     */
    private fun cleanupNumberedDuplicates(
        collectionUri: String,
        displayName: String,
        mediaStoreRelativePath: String,
        isPackageOwnedDirectory: (String) -> Boolean,
        mediaType: AssetMediaType,
    ): Int {
        if (!isPackageOwnedDirectory(mediaStoreRelativePath)) {
            return 0
        }
        val siblings = mediaStoreGateway.queryItemsInRelativePath(collectionUri, mediaStoreRelativePath)
        val duplicates = siblings.filter { item ->
            AssetStoragePaths.isNumberedDuplicateDisplayName(displayName, item.displayName)
        }
        return deleteManagedItems(duplicates, mediaType)
    }

    private fun overwriteInPlace(
        targetUri: String,
        input: InputStream,
        mimeType: String,
        onInputRead: () -> Unit,
    ): String? {
        // If the provider refuses to mark the row pending, nothing has been written or deleted.
        // Returning null then lets the caller delete and reinsert using the still-unread input.
        if (!mediaStoreGateway.update(targetUri, MediaStoreUpdateRequest(pending = true))) {
            return null
        }
        try {
            // Mode wt truncates the existing content, so a shorter new file leaves none of the old
            // bytes behind.
            val outputStream = mediaStoreGateway.openOutputStream(targetUri, mode = "wt")
                ?: run {
                    mediaStoreGateway.delete(targetUri)
                    return null
                }
            // The flag is set once the stream is open, before any bytes are copied. Any later
            // failure therefore counts as consumed input, and the caller will not attempt a second
            // insert.
            onInputRead()
            outputStream.use { output ->
                input.copyTo(output)
                output.flush()
            }
            // Clearing pending publishes the rewritten row, and the MIME type is set again here.
            // The modified time is in epoch seconds by integer division: for example, 5999 ms
            // becomes 5.
            if (!mediaStoreGateway.update(
                    targetUri,
                    MediaStoreUpdateRequest(
                        pending = false,
                        mimeType = mimeType,
                        dateModifiedEpochSeconds = System.currentTimeMillis() / 1000,
                    ),
                )
            ) {
                mediaStoreGateway.delete(targetUri)
                return null
            }
            return targetUri
        } catch (exception: Exception) {
            mediaStoreGateway.delete(targetUri)
            return null
        }
    }

    private fun insertNewMedia(
        collectionUri: String,
        displayName: String,
        mediaStoreRelativePath: String,
        mimeType: String,
        input: InputStream,
    ): String? {
        // The row is inserted as pending, under the canonicalized relative path and with its MIME
        // type. A null insert result ends the install before the input is read.
        val insertedUri = mediaStoreGateway.insert(
            collectionUri = collectionUri,
            request = MediaStoreInsertRequest(
                displayName = displayName,
                relativePath = AssetStoragePaths.canonicalizeMediaStoreRelativePath(mediaStoreRelativePath),
                mimeType = mimeType,
                pending = true,
            ),
        ) ?: return null
        try {
            // Without a stream the empty pending row is deleted, so no blank entry remains.
            val outputStream = mediaStoreGateway.openOutputStream(insertedUri, mode = "wt")
                ?: run {
                    mediaStoreGateway.delete(insertedUri)
                    return null
                }
            outputStream.use { output ->
                input.copyTo(output)
                output.flush()
            }
            // Only pending and the modified time change here, because the MIME type was already
            // set at insert.
            if (!mediaStoreGateway.update(
                    insertedUri,
                    MediaStoreUpdateRequest(
                        pending = false,
                        dateModifiedEpochSeconds = System.currentTimeMillis() / 1000,
                    ),
                )
            ) {
                mediaStoreGateway.delete(insertedUri)
                return null
            }
            return insertedUri
        } catch (exception: Exception) {
            mediaStoreGateway.delete(insertedUri)
            return null
        }
    }

    /**
     * Tries to delete every row in each identity group, then rechecks each URI. A group counts as
     * removed only when none of its rows can still be queried, whatever the delete calls returned.
     * The anchor, the row with the lowest uriPreferenceRank, supplies the reported name, path and
     * URI. Example: in a group of 2, one delete returns true but the other row still has metadata,
     * so the group is not removed and anyDeleted is true.
     */
    private fun deleteReplacementIdentitiesWithResults(
        items: List<MediaStoreMediaItem>,
    ): List<PackageDirectoryDeleteResult> {
        val groups = items.groupBy { item -> MediaStoreReplacementIdentity.identityKey(item) }
        return groups.values.map { group ->
            val ordered = group.sortedBy { item -> MediaStoreReplacementIdentity.uriPreferenceRank(item.uri) }
            val anchor = ordered.first()
            var anyDeleted = false
            ordered.forEach { item ->
                if (mediaStoreGateway.delete(item.uri)) {
                    anyDeleted = true
                }
            }
            val stillPresent = ordered.any { item ->
                mediaStoreGateway.queryItemMetadata(item.uri) != null
            }
            PackageDirectoryDeleteResult(
                anchor.displayName,
                anchor.relativePath,
                anchor.uri,
                !stillPresent,
                !stillPresent,
                anyDeleted,
            )
        }
    }

    private fun deleteQueriedItemsWithResults(
        items: List<MediaStoreMediaItem>,
    ): List<PackageDirectoryDeleteResult> = deleteReplacementIdentitiesWithResults(items)

    private fun deleteQueriedItems(items: List<MediaStoreMediaItem>): Int =
        deleteQueriedItemsWithResults(items).count { it.deleted }

    /**
     * Counts rows that are managed for the type and whose delete succeeded. Because &&
     * short-circuits, unmanaged rows are never sent to delete, and PRIVATE deletes nothing.
     */
    private fun deleteManagedItems(
        items: List<MediaStoreMediaItem>,
        mediaType: AssetMediaType,
    ): Int = items.count { item ->
        isManagedMediaStoreDirectory(item.relativePath, mediaType) &&
            mediaStoreGateway.delete(item.uri)
    }

    /**
     * PRIVATE is never managed, so every delete guarded by this check refuses it.
     */
    private fun isManagedMediaStoreDirectory(
        relativePath: String,
        mediaType: AssetMediaType,
    ): Boolean = when (mediaType) {
        AssetMediaType.VIDEO -> AssetStoragePaths.isManagedVideoMediaStoreDirectory(relativePath)
        AssetMediaType.IMAGE -> AssetStoragePaths.isManagedImageMediaStoreDirectory(relativePath)
        AssetMediaType.PRIVATE -> false
    }

    private fun collectionUriFor(mediaType: AssetMediaType): String? = when (mediaType) {
        AssetMediaType.VIDEO -> videoCollectionUri()
        AssetMediaType.IMAGE -> imageCollectionUri()
        AssetMediaType.PRIVATE -> null
    }

    private fun videoCollectionUri(): String {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI?.toString()
            ?: "content://media/external/video/media"
    }

    private fun imageCollectionUri(): String {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI?.toString()
            ?: "content://media/external/images/media"
    }

    /**
     * Builds one multi-line message so the whole clear appears as a single debug log entry. The
     * destination line comes from ReplaceDirectoryPolicy.
     */
    private fun logReplacementDirectoryClear(
        manifestEntry: String,
        canonicalRelativePath: String,
        collectionUri: String,
        beforeItems: List<MediaStoreMediaItem>,
        deleteResults: List<PackageDirectoryDeleteResult>,
        afterItems: List<MediaStoreMediaItem>,
    ) {
        val message = buildString {
            appendLine("Replacement entry: $manifestEntry")
            appendLine("Resolved destination: ${ReplaceDirectoryPolicy.matchDayDisplayDestination(manifestEntry)}")
            appendLine("MediaStore RELATIVE_PATH: $canonicalRelativePath")
            appendLine("MediaStore collection: $collectionUri")
            appendLine("Rows found before deletion: ${beforeItems.size}")
            beforeItems.forEach { item ->
                appendLine("Row before delete: ${item.displayName} | ${item.relativePath}")
            }
            deleteResults.forEach { result ->
                appendLine(
                    "Delete result: ${result.displayName} | ${result.relativePath} | ${
                        if (result.deleted) "deleted" else "FAILED"
                    }"
                )
            }
            // True only when the post-delete query returned no rows.
            appendLine("Existing destination removed: ${afterItems.isEmpty()}")
            appendLine("Rows remaining after deletion: ${afterItems.size}")
            afterItems.forEach { item ->
                appendLine("Row remaining: ${item.displayName} | ${item.relativePath}")
            }
        }.trimEnd()
        Log.d("CRFCZipImport", message)
    }

    /**
     * Null URIs are printed as (none) or (failed), so every field always appears in the entry.
     */
    private fun logInstallReport(report: MediaAssetInstallReport) {
        val message = buildString {
            appendLine("Media asset install:")
            appendLine("Logical path: ${report.logicalPath}")
            appendLine("Existing match count: ${report.existingMatchCount}")
            appendLine("Chosen existing URI: ${report.chosenExistingUri ?: "(none)"}")
            appendLine("Operation: ${report.operation.name}")
            appendLine("Final URI: ${report.finalUri ?: "(failed)"}")
            appendLine("Duplicate cleanup count: ${report.duplicateCleanupCount}")
        }.trimEnd()
        Log.d("CRFCZipImport", message)
    }

    /**
     * A parse failure gives null, so installVideo and installImage return null rather than
     * throwing.
     */
    private fun parseUri(uriString: String): Uri? =
        try {
            Uri.parse(uriString)
        } catch (_: Exception) {
            null
        }
}
