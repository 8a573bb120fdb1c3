/*
 * Shows a team-choice question as a full-width column of buttons, one per option, spaced 12dp
 * apart. Tapping a button passes that option to the callback. The caller holds the selection and
 * passes it back in, and that selection decides which buttons are filled. Each button gets a test
 * tag built from its option's display name.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.Locale

import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSelection

@Composable
fun TeamChoiceQuestionEditor(
    question: MatchdayQuestion,
    options: List<MatchdayTeamSelection>,
    selectedOption: MatchdayTeamSelection?,
    onOptionSelected: (MatchdayTeamSelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().testTag("matchday_workflow_team_choice_editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        options.forEach { option ->
            val onClick = remember(onOptionSelected, option) { { onOptionSelected(option) } }
            // Options with the same display name get the same test tag.
            val optionModifier = Modifier.fillMaxWidth().testTag(teamChoiceOptionTag(option.displayName))
            // The option on the same side as the current selection is shown as a filled button.
            if (selectedOption?.side == option.side) {
                Button(
                    onClick = onClick,
                    modifier = optionModifier,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) {
                    Text(option.displayName)
                }
            } else {
                OutlinedButton(
                    onClick = onClick,
                    modifier = optionModifier,
                ) {
                    Text(option.displayName)
                }
            }
        }
    }
}

/**
 * For example, "Home Team" becomes "matchday_workflow_team_option_home_team". Locale.ROOT keeps
 * the lowercasing the same on every device locale, and only spaces are replaced, so any other
 * character is kept.
 */
internal fun teamChoiceOptionTag(displayName: String): String =
    "matchday_workflow_team_option_${displayName.lowercase(Locale.ROOT).replace(' ', '_')}"
