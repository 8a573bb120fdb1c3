/*
 * Carries the normalized directory list and an optional failure, which default to empty and null.
 */
package uk.co.obralin.matchdaycompanion.data

internal data class ReplaceDirectoryValidation(
    val normalizedDirectories: List<String> = emptyList(),
    val failure: ReplaceDirectoryValidationFailure? = null,
)
