/*
 * Holds a zip package already sorted for install: its manifest, its entries grouped by kind, and
 * the paths to install. Its two helpers pick out the installable paths that lie under one replace
 * directory, either raw or canonicalised.
 */
package uk.co.obralin.matchdaycompanion.data

import java.io.File

data class PackageImportPlan(
    val zipFile: File,
    val manifest: PackageManifest,
    val validFileEntries: List<ZipPlanEntry>,
    val validDirectoryEntries: List<ZipPlanEntry>,
    val ignoredMetadataEntries: List<String>,
    val videoEntries: List<ZipPlanEntry>,
    val imageEntries: List<ZipPlanEntry>,
    val privateEntries: List<ZipPlanEntry>,
    val installableFileCount: Int,
    val allValidPaths: Set<String>,
    val packageMatch: Match? = null,
    val replaceDirectories: List<String> = emptyList(),
    val installableFilePaths: List<String> = emptyList(),
) {
    fun suppliedPathsForReplaceDirectory(directoryRoot: String): Set<String> =
        ReplaceDirectoryPolicy.suppliedInstallablePaths(directoryRoot, installableFilePaths)

    /**
     * Canonicalises each path before the directory test, so the set holds canonical forms and
     * paths that canonicalise alike merge; an empty installableFilePaths gives an empty set.
     */
    fun suppliedCanonicalPathsForReplaceDirectory(directoryRoot: String): Set<String> =
        installableFilePaths
            .map(MatchdayPackageAssetPathNormalizer::canonicalInstallPath)
            .filter { ReplaceDirectoryPolicy.zipPathBelongsToDirectory(it, directoryRoot) }
            .toSet()
}
