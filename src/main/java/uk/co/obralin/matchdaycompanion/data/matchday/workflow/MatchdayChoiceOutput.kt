package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.MatchdayChoiceOption

/**
 * Builds what a [MatchdayChoiceSelection] emits. [MatchdayChoiceSelection.outputPhrase] is
 * derived via [phraseFor].
 *
 * The phrase trims the canonical text and the label independently and picks the trimmed text
 * unless it's blank; if so, falls back to the trimmed label.
 */
object MatchdayChoiceOutput {
    /**
     * Phrase an option contributes. Trims whitespace; falls back to the trimmed
     * [MatchdayChoiceOption.label] when the canonical [MatchdayChoiceOption.text] is missing or
     * empty. Returns an empty string only when both text and label trim to empty.
     */
    fun phraseFor(option: MatchdayChoiceOption): String =
        option.text?.trim().orEmpty().ifEmpty { option.label.trim() }

    /**
     * [MatchdayChoiceSelection] for an option: its id, its trimmed label and the phrase from
     * [phraseFor].
     */
    fun selectionFor(option: MatchdayChoiceOption): MatchdayChoiceSelection =
        MatchdayChoiceSelection(
            optionId = option.id,
            label = option.label.trim(),
            outputPhrase = phraseFor(option),
        )
}
