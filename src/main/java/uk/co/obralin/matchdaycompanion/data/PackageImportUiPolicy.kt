/*
 * Decides from an import plan whether a match needs confirming and what to refresh after a
 * successful install, keyed on package type and fixed config paths.
 */
package uk.co.obralin.matchdaycompanion.data

object PackageImportUiPolicy {
    enum class Refresh {
        MATCH_CONTEXT,
        MATCHDAY_CONFIGURATION,
        ASSETS_ONLY,
    }

    fun requiresMatchConfirmation(plan: PackageImportPlan): Boolean = plan.manifest.packageType == "match"

    /** Shared asset packages do not replace the selected/local match context. */
    fun refreshAfterSuccess(plan: PackageImportPlan): Refresh = when {
        plan.manifest.packageType == "match" -> Refresh.MATCH_CONTEXT
        // Reached only for non-match packages, so a match package that also carries this file
        // still gets MATCH_CONTEXT.
        plan.installableFilePaths.contains("config/matchday_updates.json") -> Refresh.MATCHDAY_CONFIGURATION
        else -> Refresh.ASSETS_ONLY
    }

    fun installsPlayerNameOverrides(plan: PackageImportPlan): Boolean =
        plan.installableFilePaths.contains("config/player_name_overrides.json")
}
