/*
 * Holds the outcome of a successful import as raw counts and derives per-category totals from
 * them. Each category total adds installed and replaced files, so a replaced file still counts
 * towards its category and the overall total.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Success summary for a package import, with per-category counts of installed
 * and replaced files. A processed match configuration counts as one extra
 * configuration file.
 */
data class ImportSuccessResult(
    val videosInstalled: Int = 0,
    val imagesInstalled: Int = 0,
    val configurationFilesInstalled: Int = 0,
    val otherFilesInstalled: Int = 0,
    val videosReplaced: Int = 0,
    val imagesReplaced: Int = 0,
    val configurationFilesReplaced: Int = 0,
    val otherFilesReplaced: Int = 0,
    val matchConfigurationProcessed: Boolean = false,
    val loadedMatchSummary: String? = null,
    val videoDirectoriesReplaced: Int = 0,
    val imageDirectoriesReplaced: Int = 0,
    val packageInfo: String? = null
) {
    val videoCount: Int
        get() = videosInstalled + videosReplaced

    val imageCount: Int
        get() = imagesInstalled + imagesReplaced

    /**
     * For example, 2 installed, 1 replaced and a processed match configuration give 2 + 1 + 1 = 4.
     */
    val configurationCount: Int
        get() = configurationFilesInstalled + configurationFilesReplaced + if (matchConfigurationProcessed) 1 else 0

    val otherCount: Int
        get() = otherFilesInstalled + otherFilesReplaced

    /**
     * Despite its name, this includes replaced files and the match configuration, because it sums
     * the derived category totals.
     */
    val totalInstalled: Int
        get() = videoCount + imageCount + configurationCount + otherCount

    fun verifyCategoryTotals(): Boolean {
        val categorizedCount =
            videoCount + imageCount + configurationCount + otherCount
        return totalInstalled == categorizedCount
    }
}
