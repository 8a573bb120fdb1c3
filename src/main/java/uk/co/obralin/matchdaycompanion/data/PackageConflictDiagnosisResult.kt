/*
 * Holds a diagnosis outcome: log text, user appendix, conclusion and both conflicting sources.
 */
package uk.co.obralin.matchdaycompanion.data

data class PackageConflictDiagnosisResult(
    val logBlock: String,
    val userAppendix: String,
    val conclusion: String,
    val conflictingSourceOne: String,
    val conflictingSourceTwo: String
)
