/*
 * Gives MediaStore items a path-and-name identity and collapses duplicates reported under several
 * collection URIs, keeping the copy from the most preferred collection.
 */
package uk.co.obralin.matchdaycompanion.data

object MediaStoreReplacementIdentity {
    /**
     * A NUL character separates the canonical path from the display name.
     */
    fun identityKey(item: MediaStoreMediaItem): String =
        AssetStoragePaths.canonicalizeMediaStoreRelativePath(item.relativePath) + "\u0000" + item.displayName

    /**
     * Lowercases first, so matching ignores case; for example, .../Video/Media/7 ranks 0, an
     * images URI 1, and anything containing /file 2.
     */
    fun uriPreferenceRank(uri: String): Int {
        val normalized = uri.lowercase()
        return when {
            normalized.contains("/video/media") -> 0
            normalized.contains("/images/media") -> 1
            normalized.contains("/file") -> 2
            else -> 3
        }
    }

    /**
     * sortedBy is stable and putIfAbsent keeps the first item per key, so each identity keeps its
     * lowest-ranked URI, with ties going to input order.
     */
    fun dedupeForDeletion(items: List<MediaStoreMediaItem>): List<MediaStoreMediaItem> =
        items
            .sortedBy { uriPreferenceRank(it.uri) }
            .fold(linkedMapOf<String, MediaStoreMediaItem>()) { acc, item ->
                acc.putIfAbsent(identityKey(item), item)
                acc
            }
            .values
            .toList()

    fun dedupeForListing(items: List<MediaStoreMediaItem>): List<MediaStoreMediaItem> =
        dedupeForDeletion(items)
}
