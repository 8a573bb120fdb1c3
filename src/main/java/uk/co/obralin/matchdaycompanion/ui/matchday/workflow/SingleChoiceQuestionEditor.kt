/*
 * Shows one full-width button for each choice option of a question, stacked with 12dp spacing. The
 * option whose id equals selectedOptionId gets a filled primary-coloured button and every other
 * option an outlined one. Tapping any button passes that option's MatchdayChoiceSelection, built
 * by MatchdayChoiceOutput.selectionFor, to the caller. Each button's test tag comes from
 * singleChoiceOptionTag.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import uk.co.obralin.matchdaycompanion.data.MatchdayChoiceOption
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayChoiceOutput
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayChoiceSelection

/**
 * Single-choice control for one question; tapping an option emits its [MatchdayChoiceSelection].
 */
@Composable
fun SingleChoiceQuestionEditor(
    question: MatchdayQuestion,
    selectedOptionId: String?,
    onOptionSelected: (MatchdayChoiceSelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_single_choice_editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (option in question.choiceOptions) {
            // The selection is built once per option during composition and captured by the click
            // lambda, so a tap reuses it rather than rebuilding it.
            val selection = MatchdayChoiceOutput.selectionFor(option)
            // A null selectedOptionId matches no option, so all buttons are outlined. Options that
            // share an id are all highlighted together.
            val selected = selectedOptionId == option.id
            ChoiceOptionButton(
                option = option,
                selected = selected,
                onClick = { onOptionSelected(selection) },
            )
        }
    }
}

@Composable
private fun ChoiceOptionButton(
    option: MatchdayChoiceOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Falls back to the option text when the label is blank.
    val label = option.label.trim().ifEmpty { option.text?.trim().orEmpty() }
    val tag = singleChoiceOptionTag(option.id)
    if (selected) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
        ) {
            // If both label and text are blank, the button shows empty text.
            Text(label)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag),
        ) {
            Text(label)
        }
    }
}

fun singleChoiceOptionTag(optionId: String): String {
    // Trims the id, lowercases it and turns each space into an underscore, so " Home Win" becomes
    // "home_win". Ids that differ only in case or in space versus underscore give the same tag.
    val token = optionId.trim().lowercase().replace(' ', '_')
    return "matchday_workflow_choice_option_$token"
}
