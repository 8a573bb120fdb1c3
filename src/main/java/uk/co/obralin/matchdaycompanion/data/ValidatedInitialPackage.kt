/*
 * Pairs a package ZIP file with its PackageImportPlan.
 */
package uk.co.obralin.matchdaycompanion.data

import java.io.File

data class ValidatedInitialPackage(
    val zipFile: File,
    val plan: PackageImportPlan,
)
