/*
 * Builds zip-relative asset paths of the form kit folder, category, filename, and reads the
 * category back out of such a path, recognising only the events and goals categories.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchdayAssetPaths {

    const val EVENTS_CATEGORY = "events"
    const val GOALS_CATEGORY = "goals"

    fun eventVideoPath(selectedKit: MatchdayKit, filename: String): String? {
        val trimmed = filename.trim()
        // A blank filename yields null here, while the String-kit overload below always returns a
        // path, even one ending in a bare slash.
        if (trimmed.isEmpty()) return null
        return "${selectedKit.folderName}/$EVENTS_CATEGORY/$trimmed"
    }

    fun eventVideoPath(kitFolder: String, filename: String): String =
        "$kitFolder/$EVENTS_CATEGORY/${filename.trim()}"

    fun personalisedGoalVideoPath(kitFolder: String, filename: String): String =
        "$kitFolder/$GOALS_CATEGORY/${filename.trim()}"

    // The category is the second path segment (kit folder first).
    fun assetCategoryForZipRelativePath(zipRelativePath: String): String? {
        // Stray and doubled slashes are dropped, so "/red//events/a.mp4" splits to red, events,
        // a.mp4 and gives "events".
        val segments = zipRelativePath.trim('/').split('/').filter { it.isNotEmpty() }
        return segments.getOrNull(1)?.takeIf { it == EVENTS_CATEGORY || it == GOALS_CATEGORY }
    }
}
