package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayResolvedPresentation
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowSession

/** Reports the session with [presentation] applied, only when it differs from the current one. */
internal fun syncResolvedPresentation(
    session: MatchdayWorkflowSession,
    presentation: MatchdayResolvedPresentation,
    onSessionChange: (MatchdayWorkflowSession) -> Unit,
) {
    // Relies on equals; an unchanged presentation is not reported, so callers get no redundant
    // session update from repeated calls.
    if (session.resolvedPresentation != presentation) {
        onSessionChange(session.withResolvedPresentation(presentation))
    }
}
