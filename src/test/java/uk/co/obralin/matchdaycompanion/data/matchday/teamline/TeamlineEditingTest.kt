package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.matchday.squad.PlayersJsonRepository
import uk.co.obralin.matchdaycompanion.data.matchday.squad.RapidTeamSelectionDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide.AWAY
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide.HOME
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.matchFor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.writeConfig

/** Hand edits as the lineup screens' callbacks make them, each read back from the stored file. */
@RunWith(RobolectricTestRunner::class)
class TeamlineEditingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = MatchdayTeamlineRepository(context)
    private fun stored() = MatchdayTeamlineRepository(context).loadForMatch("m7")
    private fun names(teamline: MatchTeamline, side: TeamlineSide) =
        teamline.players(side).filter { it.isPopulated }.map { "${it.shirtNumber} ${it.rawName}" }

    @Test
    fun manualRapidNumbersAndClearingEachChangeTheStoredTeamline() {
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
        assertEquals(listOf("null Alan Jones (GK)", "null Bill Gray (C)"), names(stored(), AWAY))
        assertEquals(2 to "Bob White", stored().awayCaptainSlot to stored().awayManager)

        // RapidTeamSelectionScreen from config/players.json: squad taps, captain, Done → updateSide.
        writeConfig(context, "players.json", """{"Players":[
            {"id":"p01","firstName":"John","secondName":"Smith","position":"Goalkeeper"},
            {"id":"p02","firstName":"Adam","secondName":"Reid","position":"Defender"},
            {"id":"p09","firstName":"Jim","secondName":"Brown","position":"Manager"}]}""")
        val squad = PlayersJsonRepository(context).loadPlayers().getOrThrow()
        val rapid = RapidTeamSelectionDraft.from(repository.current(), HOME, squad)
            .assignSquadPlayer("p01").assignSquadPlayer("p02").toggleCaptain(2)
        assertTrue(repository.updateSide(matchId, rapid.toTeamlineSideDraft()).isSuccess)
        assertEquals(listOf("null John Smith (GK)", "null Adam Reid (C)"), names(stored(), HOME))
        assertEquals("Jim Brown", stored().homeManager)

        // LineupNumberAssignmentScreen: each number written into the working draft, Done → updateSide.
        val numbering = TeamlineSideDraft.from(repository.current(), HOME).copy(matchId = matchId)
        val numbered = numbering.withSlot(numbering.slot(1).copy(shirtNumber = "1"))
            .let { it.withSlot(it.slot(2).copy(shirtNumber = "04")) }
        assertTrue(repository.updateSide(matchId, numbered).isSuccess)
        assertEquals(listOf("1 John Smith (GK)", "4 Adam Reid (C)"), names(stored(), HOME))

        // Clear Home Team, confirmed → clearSideAtomic; the away side stays.
        assertTrue(repository.clearSideAtomic(matchId, HOME).isSuccess)
        assertEquals(emptyList<String>(), names(stored(), HOME))
        assertEquals(null to null, stored().homeManager to stored().homeCaptainSlot)
        assertEquals(2, names(stored(), AWAY).size)
    }
}
