/*
 * Drives the whole app under Robolectric. Each test launches MainActivity through
 * ActivityScenario, clicks through its screens with a Compose test rule, and checks what ends up
 * on disk, in the media store or in outgoing intents. Tests that need existing data install it
 * through ImportTestPackages or MatchdayTestData before start(), so the app opens with that data
 * already in place. System pickers are never shown; pick() answers the app's latest
 * activity-for-result request with a chosen URI. Background work is awaited with waitForText,
 * which pumps the main looper while it polls.
 */
package uk.co.obralin.matchdaycompanion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayTestData

/** The app as a person uses it: MainActivity started, screens driven, the system picker answered. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    /**
     * An empty compose rule is used because the activity is launched by ActivityScenario, not by
     * the rule. The rule then finds whatever Compose content that activity sets.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * A single action whose id is goalHome, so the home screen gains a "Goal Home" tile that the
     * tests can wait for and click.
     */
    private val updatesJson = """{"actions":[{"id":"goalHome","title":"Goal Home","icon":"soccerball",
        "videoFilename":"GoalHome.mp4","scoreEffect":"incrementHome","questions":[],
        "outputTemplates":["GOAL for {eventTeam}! {scoreline}"]}]}"""

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    /** Answers the picker that the app started last with [uri]. */
    private fun pick(uri: Uri) {
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The reply is sent with the same intent the app launched, so the app's result
            // callback can match it to its own request.
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** Waits for work on the app's background threads; their results reach the main looper. */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // Each poll first runs the tasks posted to the main looper. Results sent from background
        // threads arrive there, so without this the expected text would not appear under
        // Robolectric. After 15 seconds waitUntil throws and the test fails.
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun installMatch() {
        // Installs the package directly, with no UI. The updates entry replaces the default empty
        // actions file because matchPackage's putAll overwrites the same key.
        ImportTestPackages.install(context, ImportTestPackages.matchPackage("config/matchday_updates.json" to updatesJson))
    }

    @Test
    fun firstStartImportsAMatchPackageAndShowsItsUpdates() {
        start()
        rule.onNodeWithText("Import Package").performClick()
        // The picked ZIP carries the same updates override, so after the import the home screen
        // should show the Goal Home action.
        pick(ImportTestPackages.zip(context, ImportTestPackages.matchPackage("config/matchday_updates.json" to updatesJson)))

        waitForText("Import this package?")
        // The confirmation screen shows the fixture built from the home and away teams in
        // config/match.json.
        rule.onNodeWithText("Carluke-Rovers v Lanark United").assertExists()
        rule.onNodeWithText("Import").performClick()
        waitForText("Package imported successfully")
        rule.onNodeWithText("Continue").performClick()

        waitForText("Goal Home")
        rule.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun invalidPackageShowsTheFailureScreen() {
        start()
        rule.onNodeWithText("Import Package").performClick()
        // A parent-directory entry name makes validation fail, which leads to the failure screen
        // instead of the confirmation.
        pick(ImportTestPackages.zip(context, ImportTestPackages.matchPackage("../x.png" to "x")))

        waitForText("Import failed")
        rule.onNodeWithText("Copy Diagnostic").assertExists()
        rule.onNodeWithText("Try Again").assertExists()
        rule.onNodeWithText("Return to Home").performClick()
        waitForText("Import Package")
    }

    @Test
    fun sevenTapsOnAppInformationOpenTheDebugOptions() {
        installMatch()
        start()
        waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        // Seven taps on the app-information row unlock the debug options. The test expects the
        // diagnostic entry to be reachable at once and the unlock to be written to disk.
        repeat(7) { rule.onNodeWithTag("settings_app_information").performClick() }

        rule.onNodeWithText("PDF extraction diagnostic").performClick()
        rule.onNodeWithText("Select PDF").assertExists()
        rule.onNodeWithText("PDF Diagnostic").assertExists()
        assertTrue(File(context.filesDir, "config/debug-options.json").readText().contains("true"))
    }

    @Test
    fun resetRemovesTheImportedDataAndReturnsToSetup() {
        installMatch()
        start()
        waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        // Resetting takes two clicks: this row opens a confirmation, and the differently
        // capitalised button on it performs the reset.
        rule.onNodeWithText("Reset imported data").performClick()
        rule.onNodeWithText("Reset Imported Data").performClick()

        waitForText("Import Package")
        rule.onNodeWithText("Matchday Companion").assertExists()
        // After a reset, both the private matchday folder and every media-store row must be gone.
        assertFalse(File(context.filesDir, "matchday").exists())
        assertEquals(emptySet<String>(), ImportTestPackages.mediaRows(context))
    }

    @Test
    fun teamSheetPickedInMatchLineupsIsReviewedAndApplied() {
        installMatch()
        start()
        waitForText("VIEW LINEUPS")
        rule.onNodeWithText("VIEW LINEUPS").performClick()
        // Several "Import Teams" buttons are on screen, and the test takes the first one.
        rule.onAllNodesWithText("Import Teams")[0].performClick()
        pick(TeamlineTestFiles.pdf(context, "sheet.pdf", TeamlineTestFiles.redesigned()))

        waitForText("Apply Teamlines")
        rule.onNodeWithText("John Smith (GK)", substring = true).assertExists()
        // Apply sits below both team sections in a scrolling column, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("Apply Teamlines").performScrollTo().performClick()

        waitForText("Teamlines imported", substring = true)
        val stored = File(context.filesDir, "matchday/config/matchday-teamline.json").readText()
        // The stored file must contain the id of the installed match together with a player name
        // read from the sheet.
        assertTrue(stored.contains("\"m1\"") && stored.contains("Liam Shaw"))
    }

    @Test
    fun goalLoggedFromHomeEndsInTheShareChooser() {
        MatchdayTestData.install(context)
        start()
        waitForText("Goal Home")
        rule.onNodeWithTag("matchday_action_tile_goalHome").performClick()
        // Slot 9 selects the scorer, and the expected share text names that player.
        rule.onNodeWithTag("matchday_workflow_player_slot_9").performClick()
        rule.onNodeWithTag("matchday_workflow_share").performClick()

        // Lets the click's intent be dispatched before the started activity is inspected.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("video/mp4", send.type)
            // The text comes from the action's output template, filled in with the scorer, team
            // and a 1-0 scoreline.
            assertEquals("GOAL! John Home9 scores for Carluke-Rovers. Carluke-Rovers 1-0 Lanark United", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
