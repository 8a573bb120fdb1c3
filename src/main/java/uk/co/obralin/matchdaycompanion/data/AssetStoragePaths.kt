/*
 * Maps entries of an imported package to where they belong: known config files and unrecognised
 * types are classed PRIVATE, .mp4 files go under a Movies media store root, and images go under a
 * Pictures root. The directory builders always end paths with '/', and comparisons canonicalise
 * the stored media store path first, so computed and stored paths line up in form. The
 * replacement-directory helpers turn one canonical directory into SQL selection text with
 * arguments, and into a matching in-memory check, each switching between exact and nested
 * matching. Both current and legacy roots are recognised when existing media store items are read
 * back.
 */
package uk.co.obralin.matchdaycompanion.data

object AssetStoragePaths {
    const val PRIVATE_STORAGE_DIR = "matchday"
    const val INSTALLED_PACKAGE_RELATIVE_PATH = "config/installed-package.json"
    const val ACTIVE_MATCH_RELATIVE_PATH = "config/active-match.json"
    const val ACTIVE_MATCH_TEMP_RELATIVE_PATH = "config/active-match.json.tmp"
    const val IMPORTED_ASSETS_RELATIVE_PATH = "config/imported-assets.json"
    const val MATCHDAY_TEAMLINE_RELATIVE_PATH = "config/matchday-teamline.json"
    const val VIDEO_RELATIVE_ROOT = "Movies/Match Day"
    const val IMAGE_RELATIVE_ROOT = "Pictures/Match Day"
    /**
     * Legacy roots are used only when reading existing media store items (prefix stripping and the
     * managed or owned checks), never when building new paths.
     */
    const val LEGACY_VIDEO_RELATIVE_ROOT = "Movies/CRFC Matchday/Match Day"
    const val LEGACY_IMAGE_RELATIVE_ROOT = "Pictures/CRFC Matchday/Match Day"
    /**
     * First-level folders below a media root that the package is treated as owning; see
     * packageOwnedFolderName.
     */
    private val PACKAGE_OWNED_VIDEO_FOLDERS = setOf("home-kit", "away-kit")
    private val PACKAGE_OWNED_IMAGE_FOLDERS = setOf("Goal Images")
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "")

    /**
     * Config paths are checked before the extension, so a known config file is PRIVATE whatever
     * its extension. The extension is the lower-cased text after the last dot: "Goal
     * Images/Win.JPG" gives "jpg" and IMAGE, "intro.mp4" gives VIDEO, and any other extension on a
     * non-config path gives PRIVATE.
     */
    fun classifyAsset(relativePath: String): AssetMediaType {
        if (PackageConfigPaths.isKnownConfigPath(relativePath)) {
            return AssetMediaType.PRIVATE
        }
        val extension = relativePath.substringAfterLast('.', "").lowercase()
        return when {
            extension == "mp4" -> AssetMediaType.VIDEO
            extension in IMAGE_EXTENSIONS -> AssetMediaType.IMAGE
            else -> AssetMediaType.PRIVATE
        }
    }

    fun isConfigurationFile(relativePath: String): Boolean = PackageConfigPaths.isKnownConfigPath(relativePath)

    fun videoDisplayPath(zipRelativePath: String): String = "$VIDEO_RELATIVE_ROOT/${zipRelativePath.trimStart(*charArrayOf())}"

    fun imageDisplayPath(zipRelativePath: String): String = "$IMAGE_RELATIVE_ROOT/${zipRelativePath.trimStart(*charArrayOf())}"

    /**
     * Only the parent folder of the zip entry is kept, because a media store relative path names a
     * directory: "home-kit/intro.mp4" gives "Movies/Match Day/home-kit/", and a top-level
     * "intro.mp4" gives "Movies/Match Day/".
     */
    fun videoMediaStoreRelativePath(zipRelativePath: String): String {
        val directory = zipRelativePath.parentDirectory()
        return if (directory.isEmpty()) {
            canonicalMediaStoreDirectoryRelativePath(VIDEO_RELATIVE_ROOT, "")
        } else {
            canonicalMediaStoreDirectoryRelativePath(VIDEO_RELATIVE_ROOT, directory)
        }
    }

    fun imageMediaStoreRelativePath(zipRelativePath: String): String {
        val directory = zipRelativePath.parentDirectory()
        return if (directory.isEmpty()) {
            canonicalMediaStoreDirectoryRelativePath(IMAGE_RELATIVE_ROOT, "")
        } else {
            canonicalMediaStoreDirectoryRelativePath(IMAGE_RELATIVE_ROOT, directory)
        }
    }

    fun canonicalVideoPackageDirectoryRelativePath(packageDirectoryRoot: String): String =
        canonicalMediaStoreDirectoryRelativePath(VIDEO_RELATIVE_ROOT, packageDirectoryRoot)

    fun canonicalImagePackageDirectoryRelativePath(packageDirectoryRoot: String): String =
        canonicalMediaStoreDirectoryRelativePath(IMAGE_RELATIVE_ROOT, packageDirectoryRoot)

    /**
     * Backslashes become '/' and both branches end with '/': ("Movies/Match Day", "home-kit")
     * gives "Movies/Match Day/home-kit/", and an empty package path gives "Movies/Match Day/".
     */
    fun canonicalMediaStoreDirectoryRelativePath(mediaRoot: String, packagePath: String): String {
        val normalizedRoot = mediaRoot.replace('\\', '/').trim(*charArrayOf())
        val normalizedPackagePath = packagePath.replace('\\', '/').trim(*charArrayOf())
        return if (normalizedPackagePath.isEmpty()) {
            "$normalizedRoot/"
        } else {
            "$normalizedRoot/$normalizedPackagePath/"
        }
    }

    /**
     * Brings stored or computed directories to one form, so "Pictures\Match Day" and
     * "Pictures/Match Day/" both become "Pictures/Match Day/". An empty path stays empty rather
     * than becoming "/".
     */
    fun canonicalizeMediaStoreRelativePath(path: String): String {
        val normalized = path.replace('\\', '/').trimStart(*charArrayOf())
        return when {
            normalized.isEmpty() -> ""
            normalized.endsWith("/") -> normalized
            else -> "$normalized/"
        }
    }

    /**
     * Spellings of the directory to test for equality; being a set, identical forms appear once,
     * which sets how many equality placeholders buildReplacementDirectoryQuery emits.
     */
    fun mediaStoreRelativePathVariants(canonicalPath: String): Set<String> {
        val canonical = canonicalizeMediaStoreRelativePath(canonicalPath)
        val withoutTrailingSlash = canonical.trimEnd(*charArrayOf())
        return when {
            withoutTrailingSlash.isEmpty() -> setOf(canonical)
            else -> setOf(canonical, withoutTrailingSlash)
        }
    }

    /**
     * Builds a selection whose argument list lines up with its ? placeholders. In nested mode one
     * LIKE on the canonical path plus '%' comes first, so "Movies/Match Day/home-kit/" also
     * matches "Movies/Match Day/home-kit/old/", followed by one equality per variant. Exact mode
     * ORs the equalities alone.
     */
    fun buildReplacementDirectoryQuery(
        canonicalDirectoryPath: String,
        relativePathColumn: String,
        includeNestedPaths: Boolean
    ): ReplacementDirectoryQuerySpec {
        val canonical = canonicalizeMediaStoreRelativePath(canonicalDirectoryPath)
        val variants = mediaStoreRelativePathVariants(canonical)
        val likePattern = "$canonical%"
        return if (includeNestedPaths) {
            val selection = buildString {
                append("$relativePathColumn LIKE ?")
                variants.forEach { append(" OR $relativePathColumn = ?") }
            }
            ReplacementDirectoryQuerySpec(
                selection = selection,
                selectionArgs = listOf(likePattern) + variants.toList()
            )
        } else {
            val selection = buildString {
                // Separators go only between terms, so a single variant yields a bare "column =
                // ?".
                variants.forEachIndexed { index, _ ->
                    if (index > 0) {
                        append(" OR ")
                    }
                    append("$relativePathColumn = ?")
                }
            }
            ReplacementDirectoryQuerySpec(
                selection = selection,
                selectionArgs = variants.toList()
            )
        }
    }

    /**
     * In-memory counterpart of buildReplacementDirectoryQuery. Nested mode accepts the directory
     * itself or anything under it by prefix. Exact mode accepts only the same directory, after
     * each variant is canonicalised.
     */
    fun isStoredRelativePathWithinReplacementDirectory(
        storedRelativePath: String,
        canonicalDirectoryPath: String,
        includeNestedPaths: Boolean
    ): Boolean {
        val canonicalDirectory = canonicalizeMediaStoreRelativePath(canonicalDirectoryPath)
        val storedCanonical = canonicalizeMediaStoreRelativePath(storedRelativePath)
        return if (includeNestedPaths) {
            storedCanonical == canonicalDirectory || storedCanonical.startsWith(canonicalDirectory)
        } else {
            val canonicalVariants = mediaStoreRelativePathVariants(canonicalDirectory)
            storedCanonical in canonicalVariants.map(::canonicalizeMediaStoreRelativePath)
        }
    }

    /**
     * Only a non-blank package root turns on nested matching; a blank one yields false.
     */
    fun packageDirectoryIncludesNestedMediaStorePaths(packageDirectoryRoot: String): Boolean =
        packageDirectoryRoot.isNotBlank()

    /**
     * Prefix test against the media root plus the package folder. With an empty package root the
     * directory is the media root itself, such as "Movies/Match Day/", so every item under that
     * root counts.
     */
    fun isMediaStorePathWithinPackageDirectory(
        mediaStoreRelativePath: String,
        packageDirectoryRoot: String,
        mediaRoot: String
    ): Boolean {
        val canonicalDirectory = canonicalMediaStoreDirectoryRelativePath(mediaRoot, packageDirectoryRoot)
        val canonicalStored = canonicalizeMediaStoreRelativePath(mediaStoreRelativePath)
        return canonicalStored == canonicalDirectory || canonicalStored.startsWith(canonicalDirectory)
    }

    fun privateStorageRelativePath(zipRelativePath: String): String = zipRelativePath.trimStart(*charArrayOf())

    /**
     * Text after the last '/', or the whole path when it has none.
     */
    fun privateFileName(zipRelativePath: String): String = zipRelativePath.substringAfterLast('/')

    /**
     * Rebuilds a package-relative path from a media store item by stripping whichever root prefix
     * matches, current roots before legacy ones, and then appending the display name. An empty
     * remainder returns the display name alone.
     */
    fun packageRelativePathFromMediaStoreItem(mediaStoreRelativePath: String, displayName: String): String {
        val normalised = canonicalizeMediaStoreRelativePath(mediaStoreRelativePath)
            .trim(*charArrayOf())
        val withoutRoot = when {
            normalised.startsWith(VIDEO_RELATIVE_ROOT) -> normalised.removePrefix(VIDEO_RELATIVE_ROOT).trim(*charArrayOf())
            normalised.startsWith(IMAGE_RELATIVE_ROOT) -> normalised.removePrefix(IMAGE_RELATIVE_ROOT).trim(*charArrayOf())
            normalised.startsWith(LEGACY_VIDEO_RELATIVE_ROOT) -> normalised.removePrefix(LEGACY_VIDEO_RELATIVE_ROOT).trim(*charArrayOf())
            normalised.startsWith(LEGACY_IMAGE_RELATIVE_ROOT) -> normalised.removePrefix(LEGACY_IMAGE_RELATIVE_ROOT).trim(*charArrayOf())
            else -> normalised
        }
        return if (withoutRoot.isEmpty()) {
            displayName
        } else {
            "$withoutRoot/$displayName"
        }
    }

    /**
     * Accepts the current root on its own or with anything below it, but not the legacy roots.
     */
    fun isWithinManagedVideoPath(relativePath: String): Boolean =
        relativePath.startsWith("$VIDEO_RELATIVE_ROOT/") || relativePath == VIDEO_RELATIVE_ROOT

    fun isWithinManagedImagePath(relativePath: String): Boolean =
        relativePath.startsWith("$IMAGE_RELATIVE_ROOT/") || relativePath == IMAGE_RELATIVE_ROOT

    /**
     * Requires a '/' after the root, so a bare root string is not matched here; legacy roots
     * count.
     */
    fun isManagedVideoMediaStoreDirectory(relativePath: String): Boolean =
        relativePath.startsWith("$VIDEO_RELATIVE_ROOT/") ||
            relativePath.startsWith("$LEGACY_VIDEO_RELATIVE_ROOT/")

    fun isManagedImageMediaStoreDirectory(relativePath: String): Boolean =
        relativePath.startsWith("$IMAGE_RELATIVE_ROOT/") ||
            relativePath.startsWith("$LEGACY_IMAGE_RELATIVE_ROOT/")

    /**
     * For example "Movies/Match Day/home-kit/clips/" gives the first folder "home-kit", which is
     * in the owned set. Paths outside both roots give null and never match.
     */
    fun isPackageOwnedVideoMediaStoreDirectory(mediaStoreRelativePath: String): Boolean =
        packageOwnedFolderName(mediaStoreRelativePath, VIDEO_RELATIVE_ROOT, LEGACY_VIDEO_RELATIVE_ROOT) in PACKAGE_OWNED_VIDEO_FOLDERS

    fun isPackageOwnedImageMediaStoreDirectory(mediaStoreRelativePath: String): Boolean =
        packageOwnedFolderName(mediaStoreRelativePath, IMAGE_RELATIVE_ROOT, LEGACY_IMAGE_RELATIVE_ROOT) in PACKAGE_OWNED_IMAGE_FOLDERS

    fun isNumberedDuplicateDisplayName(canonicalDisplayName: String, candidateDisplayName: String): Boolean {
        val dot = canonicalDisplayName.lastIndexOf('.')
        // A name with no dot, or whose only dot is at index 0 such as ".mp4", has no stem and is
        // never treated as a duplicate.
        if (dot <= 0) {
            return false
        }
        val stem = canonicalDisplayName.substring(0, dot)
        val extension = canonicalDisplayName.substring(dot)
        return Regex("^" + Regex.escape(stem) + "" + Regex.escape(extension) + "$")
            .matches(candidateDisplayName)
    }

    fun mimeTypeForImage(relativePath: String): String = when (relativePath.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> ""
        else -> "image/*"
    }

    // First folder below the current or legacy media root, or null when outside both roots or blank.
    private fun packageOwnedFolderName(
        mediaStoreRelativePath: String,
        currentRoot: String,
        legacyRoot: String
    ): String? {
        val subPath = when {
            mediaStoreRelativePath.startsWith("$currentRoot/") -> mediaStoreRelativePath.removePrefix("$currentRoot/")
            mediaStoreRelativePath.startsWith("$legacyRoot/") -> mediaStoreRelativePath.removePrefix("$legacyRoot/")
            else -> return null
        }
        return subPath.trimEnd(*charArrayOf()).substringBefore('/').takeIf(String::isNotBlank)
    }

    /**
     * Part before the last '/'. A path with no '/', or with its only '/' at index 0, gives "", and
     * "home-kit/a.mp4" gives "home-kit".
     */
    private fun String.parentDirectory(): String {
        val index = lastIndexOf('/')
        return if (index <= 0) "" else substring(0, index)
    }
}
