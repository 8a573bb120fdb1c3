/*
 * Replays hand edits of the away side through the same calls the lineup screens make. After each
 * step it re-reads the stored teamline through a new repository instance. It covers the
 * draft-editor path (begin, updateDraft, save), the numbering path that writes slots through
 * updateSide, and clearSideAtomic.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide.AWAY
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.matchFor

/** Hand edits as the lineup screens' callbacks make them, each read back from the stored file (rapid selection: MatchLineupsScreenTest). */
@RunWith(RobolectricTestRunner::class)
class TeamlineEditingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared by the editor holder and by the direct repository calls, while stored() always reads
     * through a fresh instance.
     */
    private val repository = MatchdayTeamlineRepository(context)
    private fun stored() = MatchdayTeamlineRepository(context).loadForMatch("m7")
    /**
     * Only populated slots are listed, each as shirt number and raw name. A slot with no number
     * prints "null" in place of the number.
     */
    private fun names(teamline: MatchTeamline, side: TeamlineSide) =
        teamline.players(side).filter { it.isPopulated }.map { "${it.shirtNumber} ${it.rawName}" }

    @Test
    fun manualEditNumbersAndClearingEachChangeTheStoredTeamline() {
        // stored() always reads match "m7", so the assertions depend on matchFor returning that
        // id.
        val matchId = matchFor(context).matchId
        // TeamlineSideEditorScreen: onDraftChange → updateDraft, Done → save.
        val editor = TeamlineSideEditorStateHolder(repository)
        var draft = editor.begin(AWAY, matchId)
        draft = TeamlineSideDraftEditor.setPlayerName(draft, 1, "Alan Jones (GK)")
        draft = TeamlineSideDraftEditor.setPlayerName(draft, 2, "Bill Gray")
        draft = TeamlineSideDraftEditor.setCaptain(draft, 2)
        draft = TeamlineSideDraftEditor.setManager(draft, "Bob White")
        editor.updateDraft(draft)
        assertTrue(editor.isDirty)
        assertTrue(editor.save().isSuccess)
        // No shirt numbers have been set yet, so both entries begin with "null". The captain's
        // name is read back with a " (C)" suffix.
        assertEquals(listOf("null Alan Jones (GK)", "null Bill Gray (C)"), names(stored(), AWAY))
        assertEquals(2 to "Bob White", stored().awayCaptainSlot to stored().awayManager)

        // LineupNumberAssignmentScreen: each number written into the working draft, Done → updateSide.
        val numbering = TeamlineSideDraft.from(repository.current(), AWAY).copy(matchId = matchId)
        // A shirt number entered as "04" is read back as "4", so the leading zero is dropped.
        val numbered = numbering.withSlot(numbering.slot(1).copy(shirtNumber = "1"))
            .let { it.withSlot(it.slot(2).copy(shirtNumber = "04")) }
        assertTrue(repository.updateSide(matchId, numbered).isSuccess)
        assertEquals(listOf("1 Alan Jones (GK)", "4 Bill Gray (C)"), names(stored(), AWAY))

        // Clear Away Team, confirmed → clearSideAtomic.
        assertTrue(repository.clearSideAtomic(matchId, AWAY).isSuccess)
        // Clearing the side removes every populated slot along with its manager and captain slot.
        assertEquals(emptyList<String>(), names(stored(), AWAY))
        assertEquals(null to null, stored().awayManager to stored().awayCaptainSlot)
    }
}
