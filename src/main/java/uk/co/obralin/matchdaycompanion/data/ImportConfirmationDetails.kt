/*
 * Carries the match, package info and display name from an import plan for confirmation.
 */
package uk.co.obralin.matchdaycompanion.data

data class ImportConfirmationDetails(
    val match: Match?,
    val packageInfo: String?,
    val displayName: String,
) {
    /**
     * Null without a match; otherwise the match date as formatted for display.
     */
    val formattedDate: String?
        get() = match?.let { ImportConfirmationFormatter.formatDate(it.date) }
    companion object {
        fun from(plan: PackageImportPlan): ImportConfirmationDetails = ImportConfirmationDetails(
            match = plan.packageMatch,
            packageInfo = plan.manifest.packageInfo,
            displayName = plan.manifest.displayName,
        )
    }
}
