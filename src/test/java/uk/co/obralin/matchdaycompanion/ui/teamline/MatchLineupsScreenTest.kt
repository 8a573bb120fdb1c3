/*
 * Renders MatchLineupsScreen with state supplied by each test instead of by a host, as AppRoot
 * would pass it. The first test parses a generated PDF through TeamlineImportStateHolder and
 * checks the review screen. It then applies the import through the holder and pushes the new state
 * into mutableStateOf variables, so the screen recomposes into the stored lineups. The second test
 * writes a squad config, binds the repository's teamline flow and commit callback to the screen,
 * and drives rapid selection. It then reads the result back through a new repository.
 */
package uk.co.obralin.matchdaycompanion.ui.teamline

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportStateHolder
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService

/** Match Lineups as AppRoot shows it: the import review, the stored teams, rapid selection from the squad. */
@RunWith(RobolectricTestRunner::class)
class MatchLineupsScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun reviewShowsTheParsedTeamsAndLineupsShowTheStoredOnes() {
        val match = TeamlineTestFiles.matchFor(context)
        val repository = MatchdayTeamlineRepository(context)
        val holder = TeamlineImportStateHolder(
            intakeService = TeamlinePdfIntakeService(context),
            repository = repository,
            nameOverrides = PlayerNameOverrideRepository(context),
        )
        // After this call the holder's state should hold the parsed review shown below.
        runBlocking { holder.onUriSelected(TeamlineTestFiles.pdf(context, "s.pdf", TeamlineTestFiles.redesigned()), match) }
        // Holding these in mutableStateOf lets later assignments recompose the screen with the new
        // import state and teamline.
        var importState by mutableStateOf(holder.state.value)
        var teamline by mutableStateOf(repository.current())
        // The apply callback only counts clicks; the real apply runs through the holder further
        // down.
        var applyClicks = 0
        var notice: String? = null
        compose.setContent {
            MatchLineupsScreen(
                match = match, teamline = teamline, importState = importState, editorDraft = null,
                editorDirty = false, editorValidationMessage = null, onImportTeamsClick = {}, onEditSide = {},
                onClearSide = {}, onEditorDraftChange = {}, onEditorDone = {}, onEditorCancel = {},
                onCommitSideDraft = {}, onCancelReview = {}, onApplyReview = { applyClicks++ },
                onDismissFailure = {}, onAppliedConsumed = { importState = TeamlineImportUiState.Idle },
                onAppliedMessage = { notice = it },
            )
        }
        // Expected review texts from the parsed PDF: competition, date line, both sides, sample
        // players and both managers.
        listOf("Lowland League", "Date/Time: 12/10/2024 15:00", "HOME: Carluke Rovers", "AWAY: Lanark United",
            "1 John Smith (GK)", "11 Kurt Page", "13 Sean Tait", "Manager: Jim Brown", "Manager: Bob White")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The button sits below the review content, so it is scrolled into view before the click.
        compose.onNodeWithText("Apply Teamlines").performScrollTo().performClick()
        assertEquals(1, applyClicks)

        // Applies the reviewed teams to storage for this match, then refreshes both screen inputs
        // from the holder and the repository.
        runBlocking { holder.applyReviewed(match.matchId) }
        importState = holder.state.value
        teamline = repository.current()
        // Lets the screen recompose and run its applied-message and consumed callbacks before the
        // notice is checked.
        compose.waitForIdle()
        // The counts come from the parsed PDF: 11 starters and 3 substitutes home, 11 starters and
        // 2 substitutes away.
        assertEquals("Teamlines imported — 11 starters and 3 substitutes home; 11 starters and 2 substitutes away.", notice)
        compose.onNodeWithText("Match Lineups").assertExists()
        listOf("Manager · Starters 11 · Subs 3", "Manager · Starters 11 · Subs 2", "1. John Smith", "1. Alan Jones", "4. Dean Moss")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun rapidSelectionFromTheSquadIsStoredOnDone() {
        val match = TeamlineTestFiles.matchFor(context)
        TeamlineTestFiles.writeConfig(context, "players.json", """{"Players":[
            {"id":"p01","firstName":"John","secondName":"Smith","position":"Goalkeeper"},
            {"id":"p02","firstName":"Adam","secondName":"Reid","position":"Defender"},
            {"id":"p09","firstName":"Jim","secondName":"Brown","position":"Manager"}]}""")
        val repository = MatchdayTeamlineRepository(context)
        repository.loadForMatch(match.matchId)
        // collectAsState recomposes the screen whenever updateSide writes a new teamline.
        compose.setContent {
            val teamline by repository.teamline.collectAsState()
            MatchLineupsScreen(
                match = match, teamline = teamline, importState = TeamlineImportUiState.Idle, editorDraft = null,
                editorDirty = false, editorValidationMessage = null, onImportTeamsClick = {}, onEditSide = {},
                onClearSide = {}, onEditorDraftChange = {}, onEditorDone = {}, onEditorCancel = {},
                onCommitSideDraft = { repository.updateSide(it.matchId, it) }, onCancelReview = {}, onApplyReview = {},
                onDismissFailure = {}, onAppliedConsumed = {}, onAppliedMessage = {},
            )
        }
        // Only the home panel offers rapid selection with this setup.
        compose.onNodeWithTag("away_lineup_panel_rapid").assertDoesNotExist()
        compose.onNodeWithTag("home_lineup_panel_rapid").performScrollTo().performClick()
        compose.onNodeWithText("Available: 2 / 2").assertExists()
        compose.onNodeWithTag("rapid_squad_player_p01").performClick()
        compose.onNodeWithTag("rapid_squad_player_p02").performClick()
        // Makes the player in starter slot 2 captain.
        compose.onNodeWithTag("rapid_captain_2").performScrollTo().performClick()
        // Done sends the draft through onCommitSideDraft, which writes it with updateSide.
        compose.onNodeWithTag("rapid_team_done").performClick()

        // A new repository reads from storage, so the assertions prove the selection was persisted
        // and not only held in memory.
        val stored = MatchdayTeamlineRepository(context).loadForMatch(match.matchId)
        // Raw names carry a (GK) suffix for the goalkeeper and (C) for the captain.
        assertEquals(listOf("John Smith (GK)", "Adam Reid (C)"), stored.populatedStarters(TeamlineSide.HOME).map { it.rawName })
        assertEquals(2 to "Jim Brown", stored.homeCaptainSlot to stored.homeManager)
        compose.onNodeWithText("Manager · Starters 2 · Subs 0").assertExists()
    }
}
