/*
 * Drives MatchdayUpdatesScreen inside a ComponentActivity after MatchdayTestData.install, then
 * acts on nodes found by test tag. Each test calls open first, so every test starts from a freshly
 * installed package and a reset shared store. Assertions cover the preview text, the score
 * display, the chooser intent the screen starts and the committed state in the shared
 * MatchdayMatchStateStore. A pending score shows in the preview but reaches the store only on
 * share; cancel rolls it back.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MatchdayUpdatesScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * An Android compose rule gives the tests a real activity, so sentIntent can read the
     * activities it started through shadowOf.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, so every read fetches the shared store again instead of holding an
     * instance made before the reset in install.
     */
    private val store get() = MatchdayMatchStateStore.shared(context)
    /**
     * The first goal template filled for home player 9, the home team and a 1-0 score.
     */
    private val goalText = "GOAL! John Home9 scores for Carluke-Rovers. Carluke-Rovers 1-0 Lanark United"

    private fun open(videos: List<String> = listOf(MatchdayTestData.GOAL_VIDEO, MatchdayTestData.SUB_VIDEO)) {
        val match = MatchdayTestData.install(context, videos)
        // Each test renders the screen with the match that install returned.
        compose.setContent { MatchdayUpdatesScreen(match, 1, 0, 0, 0, onSettingsClick = {}) }
        // Waits up to 5 seconds for the action grid node, so no click runs before the grid has
        // been composed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("matchday_action_grid")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tag(tag: String) = compose.onNodeWithTag(tag)

    /**
     * Opening the goal workflow and picking home slot 9 leads straight to the preview, because the
     * scorer is the action's only question.
     */
    private fun scoreGoalForPlayer9() {
        tag("matchday_action_tile_goalHome").performClick()
        tag("matchday_workflow_player_slot_9").performClick()
    }

    /**
     * The screen starts a chooser; the SEND intent it wraps travels in EXTRA_INTENT, and the next
     * started activity must be that chooser.
     */
    private fun sentIntent(): Intent {
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun screenShowsTilesAndAClickOnAnEnabledTileOpensItsWorkflow() {
        open(videos = listOf(MatchdayTestData.GOAL_VIDEO))
        compose.onNodeWithText("Goal Home").assertExists()
        compose.onNodeWithText("Missing video").assertExists()
        tag("matchday_action_tile_substitution").performClick()
        tag("matchday_workflow_host").assertDoesNotExist()

        tag("matchday_action_tile_goalHome").performClick()
        tag("matchday_workflow_host").assertExists()
        tag("matchday_workflow_title").assertTextEquals("Goal Home")
    }

    @Test
    fun goalAsksForTheScorerAndPreviewsTheRaisedScoreWithTheKitVideo() {
        open()
        tag("matchday_action_tile_goalHome").performClick()
        compose.onNodeWithText("Who scored?").assertExists()
        compose.onNodeWithText("Sam Bench").assertExists()
        tag("matchday_workflow_player_slot_9").performClick()

        compose.onNodeWithText(goalText).assertExists()
        tag("matchday_score_display").assertTextEquals("1 - 0")
        // The preview's player is handed the media store row of the kit's goal video.
        val goalUri = ImportedAssetIndexRepository(context).loadIndex()!!.assets.single { it.relativePath == MatchdayTestData.GOAL_VIDEO }.contentUri
        assertTrue(ShadowLog.getLogsForTag("CRFCWorkflowPreview").any { it.msg == "PLAYER CREATE $goalUri" })
    }

    @Test
    fun substitutionFromTheLiveRosterIsCommittedOnShareAndUndone() {
        open()
        tag("matchday_action_tile_substitution").performClick()
        tag("matchday_workflow_team_option_carluke-rovers").performClick()
        tag("matchday_workflow_sub_off_9").performClick()
        tag("matchday_workflow_sub_on_12").performClick()
        tag("matchday_workflow_sub_continue").performClick()
        val text = sharedText()
        assertTrue(text, text.contains("John Home9") && text.contains("Sam Bench"))

        tag("matchday_workflow_share").performClick()
        assertEquals(text, sentIntent().getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(12 in store.currentRoster(TeamlineSide.HOME).onPitchSlots)
        assertTrue(9 in store.currentRoster(TeamlineSide.HOME).benchSlots)

        tag("matchday_undo_last_substitution").performClick()
        tag("matchday_undo_sub_confirm").performClick()
        // Lets the undo settle before the store's roster is read.
        compose.waitForIdle()
        assertTrue(9 in store.currentRoster(TeamlineSide.HOME).onPitchSlots)
        assertTrue(12 in store.currentRoster(TeamlineSide.HOME).benchSlots)
    }

    @Test
    fun shareCopiesTheVideoAndStartsAChooserWithStreamAndText() {
        open()
        scoreGoalForPlayer9()
        tag("matchday_workflow_share").performClick()

        val send = sentIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        assertEquals(goalText, send.getStringExtra(Intent.EXTRA_TEXT))
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("uk.co.obralin.matchdaycompanion.fileprovider", stream.authority)
        val copy = File(context.cacheDir, "matchday-share").walk().single { it.isFile }
        assertEquals("GoalHome.mp4", copy.name)
        assertEquals(MatchdayTestData.GOAL_VIDEO, context.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })
        // Share commits the goal: the score is 1 and the action is recorded as completed, and the
        // workflow closes.
        assertEquals(1, store.state.value.homeScore)
        assertTrue("goalHome" in store.state.value.completedActionIds)
        tag("matchday_workflow_host").assertDoesNotExist()
    }

    @Test
    fun cancellingRollsThePendingScoreBackAndRestartingResetsTheSession() {
        open()
        scoreGoalForPlayer9()
        tag("matchday_score_display").assertTextEquals("1 - 0")
        tag("matchday_workflow_preview_cancel").performClick()
        tag("matchday_workflow_host").assertDoesNotExist()
        tag("matchday_score_display").assertTextEquals("0 - 0")

        scoreGoalForPlayer9()
        tag("matchday_workflow_share").performClick()
        assertEquals(MatchdayScoreState(1, 0), store.currentScore())
        tag("matchday_bottom_reset").performClick()
        // The reset needs a second click on the confirm text.
        compose.onNodeWithText("Reset").performClick()
        compose.waitForIdle()
        assertEquals(MatchdayScoreState(0, 0), store.currentScore())
        assertTrue(store.state.value.completedActionIds.isEmpty())
        tag("matchday_score_display").assertTextEquals("0 - 0")
    }

    /**
     * Joins the Text semantics of the first template option into one string, giving the text that
     * share is expected to send.
     */
    private fun sharedText(): String =
        tag("matchday_workflow_template_option_0").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
}
