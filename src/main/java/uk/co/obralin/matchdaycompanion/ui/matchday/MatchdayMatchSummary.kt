/*
 * Shows a match's teams and score, and offers a dialog for correcting that score.
 * MatchdayMatchSummary stacks the home team, the score and the away team in a centred column, then
 * adds competition and venue lines only when they are not blank. The score text can be tapped only
 * when onScoreClick is supplied, which is how a caller can open MatchdayCorrectScoreDialog. The
 * dialog seeds two text inputs from the current scores and re-parses them through
 * MatchdayScoreValidation.parseNonNegative on every recomposition. It passes the parsed values to
 * onSave and shows an error line when onSave returns false. The dialog never calls onDismiss after
 * a save, so the caller decides when to remove it.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreValidation
import uk.co.obralin.matchdaycompanion.ui.theme.CRFCMatchdayCompanionTheme

@Composable
fun MatchdayMatchSummary(
    homeTeam: String,
    awayTeam: String,
    homeScore: Int,
    awayScore: Int,
    competition: String,
    venue: String,
    onScoreClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MatchdayLayout.matchSummarySpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = homeTeam,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // The score is rendered as "home - away", for example "2 - 1". The clickable modifier is
        // attached only when a callback exists, so a read-only summary gets no click semantics or
        // ripple. The test tag is applied either way.
        Text(
            text = "$homeScore - $awayScore",
            modifier = Modifier
                .testTag("matchday_score_display")
                .then(
                    if (onScoreClick != null) {
                        Modifier.clickable(onClick = onScoreClick)
                    } else {
                        Modifier
                    },
                ),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = awayTeam,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // Blank competition or venue values skip their Text entirely, so no empty row takes up
        // spacing in the column.
        if (competition.isNotBlank()) {
            Text(
                text = competition,
                color = MatchdayColors.sectionLabel,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        if (venue.isNotBlank()) {
            Text(
                text = venue,
                color = MatchdayColors.sectionLabel,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun MatchdayCorrectScoreDialog(
    homeTeam: String,
    awayTeam: String,
    homeScore: Int,
    awayScore: Int,
    onDismiss: () -> Unit,
    onSave: (homeScore: Int, awayScore: Int) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // Each input is remembered with its incoming score as the key. If the parent passes a new
    // score while the dialog is open, that input resets to it, for example homeScore 3 resets it
    // to "3". saveError has no key, so it persists until the next edit.
    var homeInput by remember(homeScore) { mutableStateOf(homeScore.toString()) }
    var awayInput by remember(awayScore) { mutableStateOf(awayScore.toString()) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // Both values are parsed from the current text on every recomposition. If either parse returns
    // null, isValid is false, and Save is disabled while the Done action does nothing.
    val parsedHome = MatchdayScoreValidation.parseNonNegative(homeInput)
    val parsedAway = MatchdayScoreValidation.parseNonNegative(awayInput)
    val isValid = parsedHome != null && parsedAway != null

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("matchday_correct_score_dialog"),
        title = { Text("Correct score") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = homeTeam,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Edits keep only digit characters and then the first two of them, so typing
                // "1a23" leaves "12" and a score can never exceed 99. Any edit also clears a
                // previous save error.
                OutlinedTextField(
                    value = homeInput,
                    onValueChange = {
                        homeInput = it.filter { char -> char.isDigit() }.take(2)
                        saveError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("matchday_correct_score_home"),
                    label = { Text("Home score") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                )
                Text(
                    text = awayTeam,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The away field mirrors the home field's filtering. Its Done key runs the same
                // save path as the Save button.
                OutlinedTextField(
                    value = awayInput,
                    onValueChange = {
                        awayInput = it.filter { char -> char.isDigit() }.take(2)
                        saveError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("matchday_correct_score_away"),
                    label = { Text("Away score") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (parsedHome != null && parsedAway != null && !onSave(parsedHome, parsedAway)) {
                            saveError = "Could not save score."
                        }
                    }),
                )
                // The error message sits below both fields and stays until either input changes.
                saveError?.let { message ->
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = isValid,
                onClick = {
                    if (parsedHome != null && parsedAway != null && !onSave(parsedHome, parsedAway)) {
                        saveError = "Could not save score."
                    }
                },
                modifier = Modifier.testTag("matchday_correct_score_save"),
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("matchday_correct_score_cancel")) {
                Text("Cancel")
            }
        },
    )
}

/**
 * The preview uses sample data with no onScoreClick, so the score renders as plain, non-clickable
 * text.
 */
@Preview(widthDp = 360, heightDp = 640, showBackground = true)
@Composable
fun MatchdayMatchSummaryPreview() {
    CRFCMatchdayCompanionTheme {
        MatchdayMatchSummary(
            homeTeam = "Home FC",
            awayTeam = "Away United",
            homeScore = 2,
            awayScore = 1,
            competition = "League Cup",
            venue = "Town Park",
        )
    }
}
