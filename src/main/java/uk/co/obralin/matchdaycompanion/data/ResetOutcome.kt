/*
 * Reports the result of a reset: full success, or partial failure with a message.
 */
package uk.co.obralin.matchdaycompanion.data

sealed class ResetOutcome {
    data object Success : ResetOutcome()

    data class PartialFailure(val message: String) : ResetOutcome()
}
