/*
 * Reports a shirt-number check: `Ok`, or `Invalid` with the slot and the rejected value.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

sealed class TeamlineShirtValidation {
    data object Ok : TeamlineShirtValidation()

    data class Invalid(val slotNumber: Int, val value: String) : TeamlineShirtValidation()
}
