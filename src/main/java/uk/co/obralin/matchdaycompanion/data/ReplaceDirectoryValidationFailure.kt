/*
 * Pairs an ImportFailureReason with a free-text detail message about the failure.
 */
package uk.co.obralin.matchdaycompanion.data

internal data class ReplaceDirectoryValidationFailure(
    val reason: ImportFailureReason,
    val detailMessage: String,
)
