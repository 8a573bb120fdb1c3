package uk.co.obralin.matchdaycompanion.data

/** The replacement report of a directory. */
data class DirectoryReplacementReport(
    val directoryRoot: String,
    val canonicalRelativePath: String,
    val existingRowsBeforeDelete: Int,
    val deleteOperationResult: Int,
    val rowsRemainingAfterDelete: Int,
    val suppliedReplacementFileCount: Int,
    val filesInstalled: Int,
    val finalRows: Int,
    val replacementVerified: Boolean,
    val cacheInvalidated: Boolean,
    val failureReason: String? = null,
)
