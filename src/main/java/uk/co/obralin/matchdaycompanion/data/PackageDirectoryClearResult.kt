/*
 * Summarises clearing a package directory from a MediaStore collection, deriving success flags and
 * leftover child paths from per-item delete outcomes and before/after row counts.
 */
package uk.co.obralin.matchdaycompanion.data

data class PackageDirectoryClearResult(
    val canonicalRelativePath: String,
    val collectionUri: String,
    val existingRowsBeforeDelete: Int,
    val deleteResults: List<PackageDirectoryDeleteResult>,
    val rowsRemainingAfterDelete: Int,
    val remainingItems: List<MediaStoreMediaItem> = emptyList(),
) {
    /**
     * Counts only items confirmed gone, not those the delete call merely reported.
     */
    val deleteOperationResult: Int
        get() = deleteResults.count { it.verifiedGone }

    /**
     * Also true when deleteResults is empty.
     */
    val allDeletesSucceeded: Boolean
        get() = deleteResults.all { it.verifiedGone }

    val verifiedEmpty: Boolean
        get() = rowsRemainingAfterDelete == 0

    /**
     * Deduplicated and sorted, and empty when remainingItems is left at its default.
     */
    val failedChildPaths: List<String>
        get() = remainingItems
            .map { item ->
                AssetStoragePaths.packageRelativePathFromMediaStoreItem(
                    mediaStoreRelativePath = item.relativePath,
                    displayName = item.displayName,
                )
            }
            .distinct()
            .sorted()
}
