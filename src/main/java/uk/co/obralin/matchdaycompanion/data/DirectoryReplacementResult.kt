/*
 * Represents the outcome of replacing a directory's contents: cleared with its clear result,
 * verified with a full report, or failed with a reason and any remaining display names.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Being sealed, a `when` over these outcomes can be exhaustive without an else branch.
 */
sealed class DirectoryReplacementResult {
    data class Cleared(
        val directoryRoot: String,
        val canonicalRelativePath: String,
        val clearResult: PackageDirectoryClearResult,
        val cacheInvalidated: Boolean,
    ) : DirectoryReplacementResult()

    /** Replacement verified, with its report. */
    data class Verified(val report: DirectoryReplacementReport) : DirectoryReplacementResult()

    /**
     * remainingDisplayNames defaults to empty, so callers can leave it out when there are no
     * remaining names to report.
     */
    data class Failure(
        val reason: ImportFailureReason,
        val detailMessage: String,
        val remainingDisplayNames: Set<String> = emptySet(),
    ) : DirectoryReplacementResult()
}
