/*
 * Records whether one named validation rule passed or failed.
 */
package uk.co.obralin.matchdaycompanion.data

data class ValidationRuleResult(
    val rule: String,
    val passed: Boolean,
)
