/*
 * Validates and maps directory paths declared for replace operations. normalizeDeclaredPath cleans
 * a declared path and limits it to one or two segments, with fixed allowed children at the second
 * level, and isApprovedRoot checks a path against the approved sets. The other helpers match zip
 * entry paths against a root, strip that root, and map a root to its media type and canonical
 * installed directory through AssetStoragePaths. The object holds no mutable state.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Approved directory roots for `replace` operations.
 */
internal object ReplaceDirectoryPolicy {

    val APPROVED_ROOTS: Set<String> = setOf(
        "home-kit",
        "away-kit",
        "Goal Images",
    )

    val APPROVED_NESTED_VIDEO_DIRECTORIES: Set<String> = setOf(
        "home-kit/events",
        "home-kit/goals",
        "away-kit/events",
        "away-kit/goals",
    )

    private val APPROVED_KIT_NESTED_CHILDREN = setOf(
        "events",
        "goals",
    )

    fun normalizeDeclaredPath(raw: String): String? {
        val path = raw.trim().replace('\\', '/').trimEnd('/')
        // Backslashes become slashes and trailing slashes are dropped, so " home-kit\goals/ "
        // yields "home-kit/goals". Any ".." substring or any colon rejects the path.
        if (path.isBlank() || path.startsWith("/") || path.contains("..") || path.contains(':')) return null
        val segments = path.split('/').filter { it.isNotEmpty() }
        // Empty segments were already filtered out, so "home-kit//goals" counts as two segments,
        // and three or more segments always fail.
        if (segments.isEmpty() || segments.size > 2) return null
        if (segments.any { it == "Movies/Match Day" || it == "Pictures/Match Day" }) return null
        if (segments.any { it == "Movies" || it == "Pictures" }) return null
        if (segments.any { it == "Match Day" || it == "config" }) return null

        // At the second level only events or goals are allowed under a kit, but any child is
        // allowed under Goal Images: "away-kit/clips" fails and "Goal Images/x" passes.
        if (segments.size == 2) {
            val (first, second) = segments
            val allowedTwoLevel = first in setOf(
                "home-kit",
                "away-kit",
            ) && second in APPROVED_KIT_NESTED_CHILDREN
            val allowedImage = first == "Goal Images"
            if (!allowedTwoLevel && !allowedImage) return null
        }
        return segments.joinToString("/")
    }

    fun isApprovedRoot(directory: String): Boolean =
        directory in APPROVED_ROOTS || directory in APPROVED_NESTED_VIDEO_DIRECTORIES

    fun zipPathBelongsToDirectory(zipRelativePath: String, directoryRoot: String): Boolean {
        val path = normalizeRelativePath(zipRelativePath) ?: return false
        val root = normalizeRelativePath(directoryRoot) ?: return false
        // The slash in the prefix keeps "home-kit-old/a.mp4" from matching the root "home-kit".
        return path == root || path.startsWith("$root/")
    }

    fun normalizeRelativePath(raw: String): String? {
        val path = raw.trim().replace('\\', '/').trim('/')
        if (path.isBlank()) return null

        val segments = path.split('/')
        // Unlike normalizeDeclaredPath, empty inner segments reject the path instead of
        // collapsing, and leading slashes are trimmed rather than refused.
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null

        return segments.joinToString("/")
    }

    /** Display destination under `Match Day/`. */
    fun matchDayDisplayDestination(directoryRoot: String): String =
        "Match Day/" + (normalizeRelativePath(directoryRoot) ?: directoryRoot.trim('/'))

    /** Media kind for this replace root. */
    fun mediaTypeForDirectory(directoryRoot: String): AssetMediaType? = when (directoryRoot) {
        "home-kit",
        "away-kit",
        in APPROVED_NESTED_VIDEO_DIRECTORIES,
        -> AssetMediaType.VIDEO

        "Goal Images",
        -> AssetMediaType.IMAGE

        else -> if (directoryRoot.startsWith("Goal Images/")) {
            AssetMediaType.IMAGE
        } else {
            // Matching is exact, so unnormalized forms such as "home-kit/" give null.
            null
        }
    }

    fun installedDestinationForDirectory(directoryRoot: String): String? = when (
        mediaTypeForDirectory(directoryRoot)
    ) {
        AssetMediaType.VIDEO -> AssetStoragePaths.canonicalVideoPackageDirectoryRelativePath(directoryRoot)
        AssetMediaType.IMAGE -> AssetStoragePaths.canonicalImagePackageDirectoryRelativePath(directoryRoot)
        AssetMediaType.PRIVATE, null -> null
    }

    /**
     * Both sides are normalized for matching, but the returned set keeps the original strings,
     * with duplicates removed.
     */
    fun suppliedInstallablePaths(
        directoryRoot: String,
        installablePaths: Collection<String>,
    ): Set<String> = installablePaths
        .filter { zipPathBelongsToDirectory(it, directoryRoot) }
        .toSet()

    /** Relative path within the replaced directory. */
    fun relativePathWithinReplaceDirectory(zipRelativePath: String, directoryRoot: String): String {
        // No normalization happens here: "home-kit/goals/a.mp4" under "home-kit" gives
        // "goals/a.mp4", and a path outside the root comes back whole.
        if (zipRelativePath == directoryRoot) return ""
        return when {
            zipRelativePath.startsWith("$directoryRoot/") ->
                zipRelativePath.removePrefix("$directoryRoot/")

            else -> zipRelativePath
        }
    }
}
