/*
 * Shows each output string as a radio-style row and reports the tapped row's index through
 * onSelect. The caller owns selectedIndex and must pass the new value back for the mark to move.
 * Test tags name the list and each row by index.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The resolved update texts, one selectable row each; tapping a row reports its index.
 */
@Composable
fun MatchdayOutputTemplateList(
    outputs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_template_list"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A row is marked only when its index equals selectedIndex, so an out-of-range value such
        // as -1 leaves every row unmarked.
        outputs.forEachIndexed { index, output ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = index == selectedIndex, onClick = { onSelect(index) })
                    .testTag("matchday_workflow_template_option_$index"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so that the whole row, through selectable, handles the tap and
                // the radio button takes no separate touch target.
                RadioButton(selected = index == selectedIndex, onClick = null)
                Text(text = output, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
