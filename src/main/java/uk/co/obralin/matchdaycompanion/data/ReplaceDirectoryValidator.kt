/*
 * Checks each declared replace directory in turn against ReplaceDirectoryPolicy and the package's
 * installable paths, and stops at the first problem. A directory must normalize, lie under an
 * approved root, not repeat an earlier directory, and not supply two installable files with the
 * same identity. Each failure carries an ImportFailureReason and a detail message that names the
 * directory. Success returns the normalized directories in declared order.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Validates the declared replace directories against the installable paths of a package.
 */
object ReplaceDirectoryValidator {
    internal fun validate(
        declaredDirectories: List<String>,
        installablePaths: Collection<String>,
    ): ReplaceDirectoryValidation {
        // With no declared directories there is nothing to check, so the default result comes back
        // without reading installablePaths.
        if (declaredDirectories.isEmpty()) {
            return ReplaceDirectoryValidation()
        }

        // Holds the normalized directories that have passed every check; the duplicate-directory
        // check also reads it.
        val approved = mutableListOf<String>()

        for (declared in declaredDirectories) {
            // When normalization returns null, the failure is reported as unsafe and shows the raw
            // declared text, because there is no normalized form to show.
            val normalized = ReplaceDirectoryPolicy.normalizeDeclaredPath(declared) ?: return ReplaceDirectoryValidationFailure(
                reason = ImportFailureReason.UNSAFE_REPLACE_DIRECTORY,
                detailMessage = buildString {
                    append(ImportFailureReason.UNSAFE_REPLACE_DIRECTORY.message)
                    append("\n\nDirectory:\n")
                    append(declared)
                    appendLine()
                }.trimEnd(),
            ).let { failure ->
                return ReplaceDirectoryValidation(failure = failure)
            }

            if (!ReplaceDirectoryPolicy.isApprovedRoot(normalized)) {
                return ReplaceDirectoryValidationFailure(
                    reason = ImportFailureReason.UNSUPPORTED_REPLACE_DIRECTORY,
                    detailMessage = buildString {
                        append(ImportFailureReason.UNSUPPORTED_REPLACE_DIRECTORY.message)
                        append("\n\nDirectory:\n")
                        append(normalized)
                        appendLine()
                    }.trimEnd(),
                ).let { failure ->
                    return ReplaceDirectoryValidation(failure = failure)
                }
            }

            // The comparison uses normalized paths, so two declared spellings that normalize to
            // the same path count as duplicates.
            if (normalized in approved) {
                return ReplaceDirectoryValidationFailure(
                    reason = ImportFailureReason.DUPLICATE_REPLACE_DIRECTORY,
                    detailMessage = buildString {
                        append(ImportFailureReason.DUPLICATE_REPLACE_DIRECTORY.message)
                        append("\n\nDirectory:\n")
                        append(normalized)
                        appendLine()
                    }.trimEnd(),
                ).let { failure ->
                    return ReplaceDirectoryValidation(failure = failure)
                }
            }

            // These are the identities of the installable files this directory supplies; empty
            // identities are dropped, so they never count as duplicates.
            val suppliedRelativeFiles = ReplaceDirectoryPolicy.suppliedInstallablePaths(
                directoryRoot = normalized,
                installablePaths = installablePaths,
            )
                .map { path -> replacementFileIdentity(normalized, path) }
                .filter { it.isNotEmpty() }

            // Counts each identity and keeps those seen more than once; for example, [a.png,
            // a.png, b.png] yields {a.png}.
            val duplicateFiles = suppliedRelativeFiles.groupingBy { it }.eachCount()
                .filterValues { count -> count > 1 }
                .keys

            if (duplicateFiles.isNotEmpty()) {
                return ReplaceDirectoryValidationFailure(
                    reason = ImportFailureReason.DUPLICATE_FILE_IN_REPLACE_DIRECTORY,
                    detailMessage = buildString {
                        append(ImportFailureReason.DUPLICATE_FILE_IN_REPLACE_DIRECTORY.message)
                        append("\n\nDirectory:\n")
                        append(normalized)
                        append("\n\nFiles:\n")
                        // Sorting makes the listed files come out in a stable order.
                        duplicateFiles.sorted().forEach { relativePath ->
                            appendLine(relativePath)
                        }
                    }.trimEnd(),
                ).let { failure ->
                    return ReplaceDirectoryValidation(failure = failure)
                }
            }

            // A directory is added only after it passes every check, so later directories are
            // compared only against valid ones.
            approved += normalized
        }

        return ReplaceDirectoryValidation(normalizedDirectories = approved)
    }

    // Top-level roots without nested media store paths are identified by their private file name.
    private fun replacementFileIdentity(directoryRoot: String, zipRelativePath: String): String {
        // For a top-level root (one with no '/') without nested media store paths, the identity is
        // the private file name of the whole zip path, so files in different subfolders that map
        // to the same name collide. Otherwise the path relative to the directory is used.
        val relativePath = ReplaceDirectoryPolicy.relativePathWithinReplaceDirectory(zipRelativePath, directoryRoot)
        return if (!directoryRoot.contains('/') && !AssetStoragePaths.packageDirectoryIncludesNestedMediaStorePaths(directoryRoot)) {
            AssetStoragePaths.privateFileName(zipRelativePath)
        } else {
            relativePath
        }
    }
}
