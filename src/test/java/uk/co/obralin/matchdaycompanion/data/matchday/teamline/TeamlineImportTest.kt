/*
 * Runs the PDF teamline import end to end under Robolectric. Each case renders a sheet with
 * TeamlineTestFiles.pdf, hands its Uri to a new TeamlineImportStateHolder through onUriSelected,
 * and reads the Reviewing or Failure state that results. For Reviewing states it then calls
 * applyReviewed with the active match id, which stores the teamline through the shared
 * MatchdayTeamlineRepository. A Uri must be selected before applyReviewed has anything to store,
 * so the order of those two calls matters. Stored results are checked by reopening the repository
 * and by looking for the teamline file in the config folder.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.At
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.HOME
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.configFile
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.legacy
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.matchFor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.pdf
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.redesigned
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.writeConfig
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService

/** The PDF import as AppRoot joins it: intake service, state holder, repository, name overrides. */
@RunWith(RobolectricTestRunner::class)
class TeamlineImportTest {
    /**
     * Robolectric's application context. The teamline file, overrides file and cached PDFs all
     * live in its private storage, so the does-not-exist checks depend on each test starting with
     * that storage empty.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One repository is shared by every holder built in a test, so each apply in the format loop
     * lands in the same store.
     */
    private val repository = MatchdayTeamlineRepository(context)
    /**
     * Builds a new holder for each sheet so the state left by one PDF cannot leak into the next
     * case; every holder gets its own intake service and overrides repository.
     */
    private fun holder() = TeamlineImportStateHolder(
        intakeService = TeamlinePdfIntakeService(context),
        repository = repository,
        nameOverrides = PlayerNameOverrideRepository(context),
    )

    @Test
    fun bothSheetFormatsParseAndTheAppliedTeamlineIsStoredForTheActiveMatch() = runBlocking {
        // Also promotes the match to active; its id is m7, and the stored teamline is later
        // checked against that id.
        val match = matchFor(context)
        // Both Team Manager labels on one line, as a two-column staff row reads.
        val sideBySide = legacy().map { if (it.text == "Team Manager: Bob White") At(320f, it.y - 14, it.text) else it }
        // The three layouts go through identical assertions, and the file name is passed as each
        // assertion message so a failure names the layout that broke.
        for ((name, layout) in listOf("redesigned.pdf" to redesigned(), "legacy.pdf" to legacy(), "side-by-side.pdf" to sideBySide)) {
            val holder = holder()
            holder.onUriSelected(pdf(context, name, layout), match)
            // The cast throws, and so fails the test, if parsing ended in any state other than
            // Reviewing.
            val result = (holder.state.value as TeamlineImportUiState.Reviewing).result
            val (home, away) = result.homeTeam to result.awayTeam
            assertEquals(name, listOf("Carluke Rovers", "Lanark United"), listOf(home.name, away.name))
            // Order is home starters, away starters, home subs, away subs: 11 each side, then 3
            // and 2 to match HOME_SUBS and AWAY_SUBS.
            assertEquals(name, listOf(11, 11, 3, 2), listOf(home.starters, away.starters, home.substitutes, away.substitutes).map { it.size })
            // The GK and CP markers in the raw fixture names come out as "(GK)" and "(C)", and
            // substitutes are numbered from 12, so the second away substitute shows as 13.
            assertEquals(name, listOf("1 John Smith (GK)", "11 Liam Shaw (C)", "12 Tom Hay", "13 Sean Tait"),
                listOf(home.starters[0], home.starters[10], home.substitutes[0], away.substitutes[1]).map { it.displayLine })
            assertEquals(name, "Jim Brown" to "Bob White", home.manager to away.manager)

            holder.applyReviewed(match.matchId)
            assertEquals(TeamlineImportUiState.Applied(11, 3, 11, 2), holder.state.value)
        }
        // Checked after the loop, so what is on disk is the last applied layout, the side-by-side
        // one.
        assertTrue(configFile(context, "matchday-teamline.json").exists())
        // A fresh repository instance reads from the file rather than from the one the holders
        // wrote through.
        val stored = MatchdayTeamlineRepository(context).loadForMatch(match.matchId)
        assertEquals("m7", stored.matchId)
        // The raw name keeps its "(GK)" suffix while the shirt number is stored separately, as a
        // string.
        assertEquals("John Smith (GK)" to "1", stored.slot(TeamlineSide.HOME, 1).let { it.rawName to it.shirtNumber })
        // Substitutes fill slots numbered from 12, so the second away substitute sits in slot 13.
        assertEquals("Sean Tait", stored.slot(TeamlineSide.AWAY, 13).rawName)
        assertEquals("Jim Brown" to "Bob White", stored.homeManager to stored.awayManager)
    }

    @Test
    fun nameOverrideReplacesTheParsedNameKeepingItsSuffix() = runBlocking {
        // Override keys are bare names without suffixes, and the file is written before the holder
        // is built so the first parse already sees it.
        writeConfig(context, "player_name_overrides.json", """{"John Smith":"Johnny Smyth","Liam Shaw":"Liam Shawe"}""")
        val holder = holder()
        holder.onUriSelected(pdf(context, "sheet.pdf", redesigned()), matchFor(context))
        val starters = (holder.state.value as TeamlineImportUiState.Reviewing).result.homeTeam.starters
        // The suffix survives the replacement, and a starter with no override keeps its parsed
        // name.
        assertEquals(listOf("Johnny Smyth (GK)", "Adam Reid", "Liam Shawe (C)"),
            listOf(starters[0], starters[1], starters[10]).map { it.formattedName })

        // Removing the overrides file is a configuration change too.
        val overrides = PlayerNameOverrideRepository(context)
        // Loads once first so that the revision read next reflects a state where the file existed.
        overrides.loadOverrides()
        val revision = overrides.configurationRevision()
        configFile(context, "player_name_overrides.json").delete()
        assertEquals(emptyMap<String, String>(), overrides.loadOverrides())
        // Deleting the file must both empty the map and raise the revision; without the raise,
        // anything caching by revision would keep the old names.
        assertTrue(overrides.configurationRevision() > revision)
    }

    @Test
    fun nonSheetEncryptedAndTenStarterPdfsFailWithTheirOwnMessageAndStoreNothing() = runBlocking {
        val match = matchFor(context)
        // One failure of each kind: a PDF with none of the sheet markers, one encrypted with a
        // user password, and a redesigned sheet with only ten home starters.
        val cases = listOf(
            pdf(context, "letter.pdf", listOf(At(40f, 40f, "Training moves to Tuesday"))) to
                "Unrecognised teamline PDF format.",
            pdf(context, "locked.pdf", redesigned(), userPassword = "secret") to
                "This PDF is password-protected and can\u2019t be opened.",
            pdf(context, "ten.pdf", redesigned(home = HOME.take(10))) to
                "Starting lineup does not contain 11 players per side.",
        )
        for ((uri, message) in cases) {
            val holder = holder()
            holder.onUriSelected(uri, match)
            assertEquals(message, (holder.state.value as TeamlineImportUiState.Failure).message)
            // Apply is attempted from the Failure state on purpose, to show it writes nothing
            // there.
            holder.applyReviewed(match.matchId)
        }
        // After all three failures no teamline file may exist.
        assertFalse(configFile(context, "matchday-teamline.json").exists())
    }
}
