/*
 * Resolves a playable content URI for a video identified by its zip-relative path. A cached URI is
 * reused only when no invalidated directory contains the path, its MediaStore name and relative
 * path match the expected ones, and it is readable; otherwise MediaStore is queried by exact name
 * and relative path. The invalidated-root set and a counter form shared state, both guarded by
 * locking the set, so invalidateDirectory can distrust cached URIs until a later successful lookup
 * clears the mark. diagnose runs the same resolution and also gathers raw rows and flags.
 */
package uk.co.obralin.matchdaycompanion.data.matchday

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import uk.co.obralin.matchdaycompanion.data.AndroidMediaStoreMediaGateway
import uk.co.obralin.matchdaycompanion.data.AssetStoragePaths
import uk.co.obralin.matchdaycompanion.data.MediaStoreMediaItem
import uk.co.obralin.matchdaycompanion.data.ReplaceDirectoryPolicy

/**
 * A singleton, so the invalidated-root set is process-wide state shared by every caller.
 */
object MatchdayVideoUriResolver {
    /**
     * Roots whose cached URIs must not be trusted; the set is also the lock for invalidationCount.
     */
    private val invalidatedDirectoryRoots = mutableSetOf<String>()

    // Counts invalidations, so a lookup can tell whether one arrived while it was running.
    private var invalidationCount = 0L

    /**
     * Marks the root and bumps the counter under one lock, so a lookup already running sees the
     * change and keeps the mark. Re-adding a present root still bumps the counter.
     */
    fun invalidateDirectory(directoryRoot: String) {
        synchronized(invalidatedDirectoryRoots) {
            invalidatedDirectoryRoots.add(directoryRoot)
            invalidationCount++
        }
    }

    /**
     * Removes only this exact root string, without checking the counter, so nested or parent roots
     * stay marked.
     */
    fun clearDirectoryInvalidation(directoryRoot: String) {
        synchronized(invalidatedDirectoryRoots) {
            invalidatedDirectoryRoots.remove(directoryRoot)
        }
    }

    fun isDirectoryInvalidated(directoryRoot: String): Boolean = synchronized(invalidatedDirectoryRoots) {
        directoryRoot in invalidatedDirectoryRoots
    }

    // Picks the most specific approved directory that contains the path.
    fun directoryRootForZipPath(zipRelativePath: String): String? {
        // Because the longest match wins, list order matters only for equal-length ties, where the
        // first is kept; null when no approved root contains the path.
        val roots = ReplaceDirectoryPolicy.APPROVED_NESTED_VIDEO_DIRECTORIES + ReplaceDirectoryPolicy.APPROVED_ROOTS
        return roots
            .filter { ReplaceDirectoryPolicy.zipPathBelongsToDirectory(zipRelativePath, it) }
            .maxByOrNull { it.length }
    }

    /**
     * True if any marked root contains the path, so marking a parent root affects every path
     * beneath it.
     */
    fun isPathInvalidated(zipRelativePath: String): Boolean = synchronized(invalidatedDirectoryRoots) {
        invalidatedDirectoryRoots.any { currentRoot ->
            ReplaceDirectoryPolicy.zipPathBelongsToDirectory(zipRelativePath, currentRoot)
        }
    }

    /**
     * Resolves a canonical readable URI for a video asset, falling back to a MediaStore lookup.
     */
    fun resolveReadableUri(
        context: Context,
        zipRelativePath: String,
        cachedUri: String? = null,
    ): String? {
        // A blank or whitespace-only cached value becomes empty and goes straight to the
        // MediaStore lookup.
        val normalizedCached = cachedUri?.trim().orEmpty()
        val invalidated = isPathInvalidated(zipRelativePath)
        // The cheap checks run first, so the metadata query and readability probe happen only for
        // a non-empty, non-invalidated cached value.
        if (
            normalizedCached.isNotEmpty() &&
            !invalidated &&
            isCanonicalUri(context, normalizedCached, zipRelativePath) &&
            MatchdayPlaybackUriValidator.isReadable(context, normalizedCached)
        ) {
            return normalizedCached
        }

        // Counter snapshot taken before the query, compared afterwards to detect an invalidation
        // that raced the lookup.
        val countBeforeQuery = synchronized(invalidatedDirectoryRoots) { invalidationCount }
        // Returns null without touching invalidation state when no row matches, the query fails,
        // or the platform is below Android 10.
        val queried = queryMediaStoreUri(context, zipRelativePath)?.toString() ?: return null
        // A successful lookup lifts the invalidation from every root containing this path, not
        // just the most specific one. When the lookup fails, or another invalidation arrived
        // during it, the invalidation stays, so later calls keep skipping the cached URI.
        synchronized(invalidatedDirectoryRoots) {
            if (invalidationCount == countBeforeQuery) invalidatedDirectoryRoots.removeAll { currentRoot ->
                ReplaceDirectoryPolicy.zipPathBelongsToDirectory(zipRelativePath, currentRoot)
            }
        }
        return queried
    }

    fun diagnose(
        context: Context,
        zipRelativePath: String,
        cachedUri: String? = null,
    ): LookupDiagnostic {
        val displayName = AssetStoragePaths.privateFileName(zipRelativePath)
        val relativePath = AssetStoragePaths.videoMediaStoreRelativePath(zipRelativePath)
        val gateway = AndroidMediaStoreMediaGateway(context)
        val rows = gateway.queryExactMatches(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
            displayName,
            relativePath,
        )
        // Runs after the raw row query and may clear invalidations, so directoryInvalidated below
        // reflects the state after resolution.
        val resolvedUri = resolveReadableUri(context, zipRelativePath, cachedUri)

        return LookupDiagnostic(
            zipRelativePath = zipRelativePath,
            expectedDisplayName = displayName,
            expectedMediaStoreRelativePath = relativePath,
            mediaStoreRows = rows,
            cachedUri = cachedUri,
            resolvedUri = resolvedUri,
            resolvedUriReadable = resolvedUri?.let { MatchdayPlaybackUriValidator.isReadable(context, it) } == true,
            directoryInvalidated = isPathInvalidated(zipRelativePath),
        )
    }

    internal fun isCanonicalUri(context: Context, uriString: String, zipRelativePath: String): Boolean {
        // When queryItemMetadata returns null, the URI is not treated as canonical.
        val metadata = AndroidMediaStoreMediaGateway(context).queryItemMetadata(uriString) ?: return false
        return matchesCanonicalVideoIdentity(
            displayName = metadata.displayName,
            relativePath = metadata.relativePath,
            zipRelativePath = zipRelativePath,
        )
    }

    internal fun matchesCanonicalVideoIdentity(
        displayName: String,
        relativePath: String,
        zipRelativePath: String,
    ): Boolean {
        // Both values must match exactly, with no trimming or case folding.
        return displayName == AssetStoragePaths.privateFileName(zipRelativePath) &&
            relativePath == AssetStoragePaths.videoMediaStoreRelativePath(zipRelativePath)
    }

    private fun queryMediaStoreUri(context: Context, zipRelativePath: String): Uri? {
        // RELATIVE_PATH exists only from API 29, so older devices never query and can only reuse a
        // cached URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        val displayName = AssetStoragePaths.privateFileName(zipRelativePath)
        val relativePath = AssetStoragePaths.videoMediaStoreRelativePath(zipRelativePath)
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.RELATIVE_PATH)
        val selection = "${MediaStore.Video.Media.DISPLAY_NAME} = ? AND ${MediaStore.Video.Media.RELATIVE_PATH} = ?"
        val selectionArgs = arrayOf(displayName, relativePath)

        return try {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                // Only the first row is used; if several items share the name and path, the
                // provider's default order decides.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                // Builds the item URI from the collection and the row ID, for example ID 42
                // appended to the video collection URI.
                Uri.withAppendedPath(collection, cursor.getLong(idColumn).toString())
            }
        } catch (e: Exception) {
            // Any failure, including a missing column, counts as no match instead of propagating.
            null
        }
    }

    /**
     * Holds the result of one diagnose call, including the raw matching rows, for inspecting why
     * resolution succeeded or failed.
     */
    data class LookupDiagnostic(
        val zipRelativePath: String,
        val expectedDisplayName: String,
        val expectedMediaStoreRelativePath: String,
        val mediaStoreRows: List<MediaStoreMediaItem>,
        val cachedUri: String?,
        val resolvedUri: String?,
        val resolvedUriReadable: Boolean,
        val directoryInvalidated: Boolean,
    )
}
