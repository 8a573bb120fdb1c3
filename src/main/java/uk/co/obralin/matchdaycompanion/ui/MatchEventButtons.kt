/*
 * Renders a full-width column of buttons, one per MatchEventType entry, and reports the tapped
 * type through onEventClick, which does nothing by default.
 */
package uk.co.obralin.matchdaycompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.MatchEventType

/** One button per match event type, labelled with the type's label. */
@Composable
fun MatchEventButtons(
    onEventClick: (MatchEventType) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buttons follow the enum's declaration order, so adding an entry adds a button; each
        // click lambda captures its own type.
        MatchEventType.entries.forEach { type ->
            Button(onClick = { onEventClick(type) }, modifier = Modifier.fillMaxWidth()) {
                Text(type.label)
            }
        }
    }
}
