package uk.co.obralin.matchdaycompanion.data

/**
 * Pure validation for package structure rules that ZIP extraction must not bypass.
 */
object PackageStructureValidator {

    /**
     * Returns [ImportFailureReason.UNSAFE_ZIP_ENTRY] when a path is marked as a conflict
     * or a required file is present only as a directory. Missing required directories
     * or files return [ImportFailureReason.REQUIRED_STRUCTURE_MISSING], except a missing
     * config/players.json, which returns [ImportFailureReason.REQUIRED_FILE_MISSING].
     */
    fun validateRequiredItems(
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
        manifest: PackageManifest,
    ): ImportFailureReason? {
        val pathTypes = buildPathTypeMap(entryPaths, directoryEntries)
        if (pathTypes.values.any { it == PathType.CONFLICT }) {
            return ImportFailureReason.UNSAFE_ZIP_ENTRY
        }

        // ZipPathSecurity decides directory existence against entryPaths only; the first missing
        // directory stops the check.
        for (dir in manifest.requiredDirectories) {
            if (!ZipPathSecurity.directoryExistsInPackage(entryPaths, dir)) {
                return ImportFailureReason.REQUIRED_STRUCTURE_MISSING
            }
        }

        // Presence is checked before type, so a required file missing from entryPaths reports
        // missing, not unsafe.
        for (file in manifest.requiredFiles) {
            if (file !in entryPaths) {
                // This one path gets its own reason, so a missing players file is reported
                // distinctly.
                return if (file == "config/players.json") {
                    ImportFailureReason.REQUIRED_FILE_MISSING
                } else {
                    ImportFailureReason.REQUIRED_STRUCTURE_MISSING
                }
            }
            if (pathTypes[file] == PathType.DIRECTORY) {
                return ImportFailureReason.UNSAFE_ZIP_ENTRY
            }
        }

        return null
    }

    /**
     * Returns a package-relative path when the ZIP contains path-type conflicts
     * or a required path uses the wrong type. Missing required paths return null.
     */
    fun findUnsafePath(
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
        manifest: PackageManifest,
    ): String? {
        // Applies the same type rules as validateRequiredItems but returns the offending path;
        // missing required files are skipped.
        val pathTypes = buildPathTypeMap(entryPaths, directoryEntries)
        pathTypes.entries.firstOrNull { it.value == PathType.CONFLICT }?.let { return it.key }

        for (file in manifest.requiredFiles) {
            if (pathTypes[file] == PathType.DIRECTORY) {
                return file
            }
        }

        return null
    }

    private fun buildPathTypeMap(
        entryPaths: Set<String>,
        directoryEntries: Set<String>,
    ): Map<String, PathType> {
        // Directories go in first so a path present in both sets stays DIRECTORY, e.g. "media"
        // listed as a directory entry and as an entry path.
        val pathTypes = mutableMapOf<String, PathType>()
        for (dir in directoryEntries) {
            pathTypes[dir] = PathType.DIRECTORY
        }
        for (file in entryPaths) {
            // Paths already known as directories keep that type.
            if (pathTypes[file] == PathType.DIRECTORY) continue
            pathTypes[file] = PathType.FILE
        }
        return pathTypes
    }

    private enum class PathType { FILE, DIRECTORY, CONFLICT }
}
