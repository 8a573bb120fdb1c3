/*
 * Hides MediaStore access behind plain string URIs. Queries match exactly on name and path, on a
 * relative path, or on a package or replacement directory, and return MediaStoreMediaItem lists.
 * Insert, update, delete and output streams act on one item URI.
 */
package uk.co.obralin.matchdaycompanion.data

import java.io.OutputStream

interface MediaStoreMediaGateway {
    fun queryExactMatches(collectionUri: String, displayName: String, relativePath: String): List<MediaStoreMediaItem>

    fun queryItemMetadata(uri: String): MediaStoreMediaItem?

    fun queryItemsInPackageDirectory(
        collectionUri: String,
        canonicalDirectoryPath: String,
        includeNestedPaths: Boolean,
    ): List<MediaStoreMediaItem>

    fun queryItemsInRelativePath(collectionUri: String, relativePath: String): List<MediaStoreMediaItem>

    fun queryItemsInReplacementDirectory(
        canonicalDirectoryPath: String,
        includeNestedPaths: Boolean,
    ): List<MediaStoreMediaItem>

    /**
     * Returns the new item's URI as a string, or null when no item was produced.
     */
    fun insert(collectionUri: String, request: MediaStoreInsertRequest): String?

    fun update(uri: String, request: MediaStoreUpdateRequest): Boolean

    fun delete(uri: String): Boolean

    fun openOutputStream(uri: String, mode: String): OutputStream?

    fun replacementDirectoryCollectionUri(): String
}
