/*
 * Implements MediaStoreMediaGateway over Android's ContentResolver, taking collection and item
 * URIs as strings and parsing them before each call. Every query builds MediaStoreMediaItem rows
 * from the _ID, DISPLAY_NAME and RELATIVE_PATH columns. Queries give empty or null results below
 * Android Q (API 29), because RELATIVE_PATH exists only from that level. Most operations catch
 * exceptions and return null, false or an empty list. queryItemsInReplacementDirectory is the
 * exception: it uses the strict query, so a failure in any collection reaches the caller. insert
 * can create a row flagged IS_PENDING, and update can later change that flag, the MIME type or the
 * modified date.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.OutputStream

/**
 * Platform implementation backed by ContentResolver.
 */
class AndroidMediaStoreMediaGateway(
    private val context: Context,
) : MediaStoreMediaGateway {
    /**
     * Read from the context on each access rather than held in a field.
     */
    private val contentResolver: ContentResolver get() = context.contentResolver

    override fun queryExactMatches(
        collectionUri: String,
        displayName: String,
        relativePath: String,
    ): List<MediaStoreMediaItem> {
        // The selection filters on RELATIVE_PATH, which older devices do not have.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val uri = parseUri(collectionUri) ?: return emptyList()
        // Both columns are compared by equality, so relativePath must be written exactly as
        // MediaStore stores it.
        return queryItems(
            collectionUri = uri,
            selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND " +
                "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
            selectionArgs = arrayOf(displayName, relativePath),
        )
    }

    override fun queryItemsInRelativePath(
        collectionUri: String,
        relativePath: String,
    ): List<MediaStoreMediaItem> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        // Passing includeNestedPaths = false limits the results to the given directory's own
        // level.
        return queryItemsInPackageDirectory(
            collectionUri = collectionUri,
            canonicalDirectoryPath = relativePath,
            includeNestedPaths = false,
        )
    }

    override fun queryItemsInPackageDirectory(
        collectionUri: String,
        canonicalDirectoryPath: String,
        includeNestedPaths: Boolean,
    ): List<MediaStoreMediaItem> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val uri = parseUri(collectionUri) ?: return emptyList()
        // AssetStoragePaths builds both the selection and its arguments from the directory path
        // and the RELATIVE_PATH column name.
        val query = AssetStoragePaths.buildReplacementDirectoryQuery(
            canonicalDirectoryPath = canonicalDirectoryPath,
            relativePathColumn = MediaStore.MediaColumns.RELATIVE_PATH,
            includeNestedPaths = includeNestedPaths,
        )
        return queryItems(
            collectionUri = uri,
            selection = query.selection,
            selectionArgs = query.selectionArgs.toTypedArray(),
        )
    }

    override fun queryItemsInReplacementDirectory(
        canonicalDirectoryPath: String,
        includeNestedPaths: Boolean,
    ): List<MediaStoreMediaItem> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val query = AssetStoragePaths.buildReplacementDirectoryQuery(
            canonicalDirectoryPath = canonicalDirectoryPath,
            relativePathColumn = MediaStore.MediaColumns.RELATIVE_PATH,
            includeNestedPaths = includeNestedPaths,
        )
        // Converted once and reused for each collection queried below.
        val selectionArgs = query.selectionArgs.toTypedArray()
        // Query the video, image and files collections and merge the results,
        // keeping the first item seen for each URI.
        val seen = LinkedHashSet<String>()
        val merged = mutableListOf<MediaStoreMediaItem>()
        // Any collection whose query fails throws out of this loop, so the caller gets an
        // exception instead of partial results.
        for (collectionUri in replacementDirectoryCollectionUris()) {
            queryItemsStrict(
                collectionUri = collectionUri,
                selection = query.selection,
                selectionArgs = selectionArgs,
            ).forEach { item ->
                if (seen.add(item.uri)) merged.add(item)
            }
        }
        // Results are ordered by collection (video, then images, then files) and then by cursor
        // order within each collection.
        return merged
    }

    /**
     * Returns a fixed label rather than a single content URI, because this directory is searched
     * across three collections.
     */
    override fun replacementDirectoryCollectionUri(): String =
        REPLACEMENT_DIRECTORY_COLLECTIONS_LABEL

    private fun replacementDirectoryCollectionUris(): List<Uri> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return listOf(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Files.getContentUri("external"),
        )
    }

    override fun insert(
        collectionUri: String,
        request: MediaStoreInsertRequest,
    ): String? {
        val uri = parseUri(collectionUri) ?: return null
        // An IS_PENDING value of 1 keeps the new item hidden from other apps until the flag is
        // cleared.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, request.displayName)
            put(MediaStore.MediaColumns.RELATIVE_PATH, request.relativePath)
            put(MediaStore.MediaColumns.MIME_TYPE, request.mimeType)
            put(MediaStore.MediaColumns.IS_PENDING, if (request.pending) 1 else 0)
        }
        return try {
            // Returns the new item's URI string, or null when the provider returns no row or
            // throws.
            contentResolver.insert(uri, values)?.toString()
        } catch (_: Exception) {
            null
        }
    }

    override fun update(
        uri: String,
        request: MediaStoreUpdateRequest,
    ): Boolean {
        val parsed = parseUri(uri) ?: return false
        val values = ContentValues().apply {
            // Only non-null request fields are written, so each omitted field leaves its column
            // unchanged.
            request.pending?.let { put(MediaStore.MediaColumns.IS_PENDING, if (it) 1 else 0) }
            request.mimeType?.let { put(MediaStore.MediaColumns.MIME_TYPE, it) }
            request.dateModifiedEpochSeconds?.let { put(MediaStore.MediaColumns.DATE_MODIFIED, it) }
        }
        // With nothing to change, the method returns false without calling the provider.
        if (values.size() == 0) return false
        return try {
            // True only when at least one row was changed.
            contentResolver.update(parsed, values, null, null) > 0
        } catch (_: Exception) {
            false
        }
    }

    override fun delete(uri: String): Boolean {
        val parsed = parseUri(uri) ?: return false
        return try {
            // True only when a row was removed, so deleting an item that is already gone returns
            // false.
            contentResolver.delete(parsed, null, null) > 0
        } catch (_: Exception) {
            false
        }
    }

    override fun openOutputStream(
        uri: String,
        mode: String,
    ): OutputStream? {
        val parsed = parseUri(uri) ?: return null
        return try {
            // mode is passed through as ContentResolver accepts it, for example "w" or "wt", and
            // any failure to open gives null.
            contentResolver.openOutputStream(parsed, mode)
        } catch (_: Exception) {
            null
        }
    }

    override fun queryItemMetadata(uri: String): MediaStoreMediaItem? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val parsed = parseUri(uri) ?: return null
        return try {
            // Only the name and path are projected, and the returned item keeps the caller's uri
            // string unchanged.
            contentResolver.query(
                parsed,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A missing column throws here, and the catch below turns that into null.
                    val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val relativePathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                    MediaStoreMediaItem(
                        uri = uri,
                        displayName = cursor.getString(displayNameIndex),
                        relativePath = cursor.getString(relativePathIndex),
                    )
                } else {
                    // The URI matched no row.
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Best-effort query. Any failure yields an empty result instead of crashing.
     */
    private fun queryItems(
        collectionUri: Uri,
        selection: String?,
        selectionArgs: Array<String>,
    ): List<MediaStoreMediaItem> {
        return try {
            // A null cursor or an unreadable column becomes an empty list here.
            queryItemsStrict(collectionUri, selection, selectionArgs)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Strict query. Throws when the query returns no cursor or a column or row
     * cannot be read.
     */
    private fun queryItemsStrict(
        collectionUri: Uri,
        selection: String?,
        selectionArgs: Array<String>,
    ): List<MediaStoreMediaItem> {
        // _ID is requested only to build each item's own URI.
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )
        // Turning a null cursor into an exception lets strict callers tell a failed query apart
        // from one that simply found no rows.
        val cursor = contentResolver.query(
            collectionUri,
            projection,
            selection,
            selectionArgs,
            null,
        ) ?: throw IllegalStateException("MediaStore query returned null for $collectionUri")
        return cursor.use {
            buildList {
                // The cursor starts before the first row, so moveToNext visits every row in turn.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    val displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    val relativePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    val itemUri = ContentUris.withAppendedId(collectionUri, id).toString()
                    add(
                        MediaStoreMediaItem(
                            uri = itemUri,
                            displayName = displayName,
                            relativePath = relativePath,
                        ),
                    )
                }
            }
        }
    }

    /**
     * A parse failure becomes null, and each caller then returns its own empty, null or false
     * result.
     */
    private fun parseUri(uriString: String): Uri? {
        return try {
            Uri.parse(uriString)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Names the three collections that queryItemsInReplacementDirectory searches, joined by
         * '+'.
         */
        const val REPLACEMENT_DIRECTORY_COLLECTIONS_LABEL = "Video.Media+Images.Media+Files"
    }
}
