/*
 * Records one item's delete outcome; verifiedGone and deleteApiResult default to the plain deleted
 * flag unless given separately.
 */
package uk.co.obralin.matchdaycompanion.data

data class PackageDirectoryDeleteResult(
    val displayName: String,
    val relativePath: String,
    val uri: String,
    val deleted: Boolean,
    val verifiedGone: Boolean = deleted,
    val deleteApiResult: Boolean = deleted,
) {
    /**
     * Recomputed on each access from relativePath and displayName.
     */
    val packageRelativeChildPath: String
        get() = AssetStoragePaths.packageRelativePathFromMediaStoreItem(
            mediaStoreRelativePath = relativePath,
            displayName = displayName,
        )
}
