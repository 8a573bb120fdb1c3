/*
 * Applies the reviewed teamline to the given active match through the state holder, suspending
 * until done.
 */
package uk.co.obralin.matchdaycompanion.ui

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportStateHolder

internal suspend fun applyReviewedTeamline(
    teamlineImportStateHolder: TeamlineImportStateHolder,
    activeMatchId: String,
) {
    teamlineImportStateHolder.applyReviewed(activeMatchId)
}
