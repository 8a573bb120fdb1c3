/*
 * Compose UI for entering the current home and away score of a match. MatchScoreEntryEditor shows
 * a heading and two ScoreQuestionEditor fields, passing each side's starting value and callback
 * straight through. Each field keeps its own text draft and error message. On every edit it trims
 * the input, parses it with MatchdayScoreValidation.parseNonNegative and reports the result, or
 * null, to its caller.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreValidation

@Composable
fun ScoreQuestionEditor(
    teamLabel: String,
    sideLabel: String,
    initialValue: Int,
    onValueChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initialValue, so a new value from the caller replaces the text, while repeated
    // recompositions with the same value keep what was typed; for example, 3 shows as "3".
    var draft by remember(initialValue) { mutableStateOf(initialValue.toString()) }
    // Not keyed, so a message stays even if initialValue changes, until the next edit recomputes
    // it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_score_editor"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = sideLabel,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = teamLabel,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Input is reduced to digits and cut to two characters, so "a7b" becomes "7" and "123"
        // becomes "12". The callback runs on every edit, including with null, so the caller can
        // tell when there is no valid score.
        OutlinedTextField(
            value = draft,
            onValueChange = { raw ->
                val normalized = raw.filter(Char::isDigit).take(2)
                draft = normalized
                val parsed = MatchdayScoreValidation.parseNonNegative(normalized)
                errorMessage = when {
                    // Checked first, so a cleared field gets its own message rather than the parse
                    // error.
                    normalized.isEmpty() -> "Enter a score"
                    // Reached only for non-empty digit text that the parser rejects.
                    parsed == null -> "Enter a whole number from 0 to 99"
                    else -> null
                }
                onValueChange(parsed)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("matchday_workflow_score_field"),
            supportingText = errorMessage?.let { message ->
                {
                    // Shown only while errorMessage is set, which also turns on the field's error
                    // styling.
                    Text(message)
                }
            },
            isError = errorMessage != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
}

@Composable
fun MatchScoreEntryEditor(
    homeTeamLabel: String,
    awayTeamLabel: String,
    homeValue: Int,
    awayValue: Int,
    onHomeChange: (Int?) -> Unit,
    onAwayChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_match_score_editor"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Current Score",
            modifier = Modifier.padding(bottom = 4.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        // Each side is its own ScoreQuestionEditor instance, so the home and away drafts and
        // errors are held separately.
        ScoreQuestionEditor(
            teamLabel = homeTeamLabel,
            sideLabel = "Home",
            initialValue = homeValue,
            onValueChange = onHomeChange,
        )
        ScoreQuestionEditor(
            teamLabel = awayTeamLabel,
            sideLabel = "Away",
            initialValue = awayValue,
            onValueChange = onAwayChange,
        )
    }
}
