/*
 * Passes a picked teamline PDF Uri to the import holder along with the currently active match,
 * which may be null.
 */
package uk.co.obralin.matchdaycompanion.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportStateHolder

internal suspend fun pickTeamlinePdf(
    teamlineImportHolder: TeamlineImportStateHolder,
    uri: Uri,
    activeMatch: MutableState<Match?>
) {
    teamlineImportHolder.onUriSelected(uri, activeMatch.value)
}
