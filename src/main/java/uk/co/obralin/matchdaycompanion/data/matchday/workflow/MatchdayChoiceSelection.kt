/*
 * Holds one chosen option's id, label and output phrase, as filled in by
 * MatchdayChoiceOutput.selectionFor.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

/**
 * outputPhrase is empty when the option's text and label both trim to empty.
 */
data class MatchdayChoiceSelection(
    val optionId: String,
    val label: String,
    val outputPhrase: String,
)
