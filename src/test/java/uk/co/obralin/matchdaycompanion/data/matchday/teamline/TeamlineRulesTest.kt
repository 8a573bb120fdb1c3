/*
 * Tests, one at a time and mostly without the import state holder, the rules beneath the teamline
 * import and edit flows. These are format detection from marker text, PDF intake failures with
 * removal of the temporary copy, and shirt number validation in the side editor. They also cover
 * captain slot bookkeeping in MatchTeamlineEditor, legacy parsing of separate team blocks, the
 * starter, substitute and match-scope guards in applyParsedTeamline, and the fixture mismatch
 * warning. Every repository here reads and writes the same config folder in the Robolectric
 * context, so checks on whether the teamline file exists depend on the order of writes inside a
 * test.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide.HOME
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.AWAY
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.HOME_SUBS
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.configFile
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.matchFor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.pdf
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineTestFiles.redesigned
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionOutcome
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.LegacyAnalyticomTeamlineParser
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedPlayer
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeam
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeamlineDocument
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePdfFormat
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePdfFormatDetector
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlineParseError
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePdfParser
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePlayerNameFormatter

/** The rules the teamline jobs rest on: format detection, shirt numbers, captain slot, parse and apply guards. */
@RunWith(RobolectricTestRunner::class)
class TeamlineRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun formatIsDetectedFromItsMarkers() {
        // A format needs a combination of markers. Lineups plus Substitutes alone is unrecognised,
        // but adding Staff or Match Officials makes it redesigned. Start List plus Substitutions
        // alone is unrecognised, but adding the goalkeeper legend makes it legacy. The COMET
        // footer line settles either format by itself, and heading case does not matter.
        val cases = mapOf(
            "LINEUPS\nSUBSTITUTES\nMATCH OFFICIALS" to TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA,
            "Lineups\nCOMET - Scottish Football Association" to TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA,
            "Lineups\nSubstitutes\nStaff" to TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA,
            "Analyticom COMET" to TeamlinePdfFormat.LEGACY_ANALYTICOM,
            "Start List\nSubstitutions\nGoalkeeper: GK" to TeamlinePdfFormat.LEGACY_ANALYTICOM,
            "Start List\nSubstitutions" to TeamlinePdfFormat.UNRECOGNIZED,
            "Lineups\nSubstitutes" to TeamlinePdfFormat.UNRECOGNIZED,
        )
        // Each input text doubles as the assertion message so a failing case identifies itself.
        cases.forEach { (text, format) -> assertEquals(text, format, TeamlinePdfFormatDetector.detect(text)) }
        // A dash counts as a team separator only with a space on each side, so a hyphenated team
        // name is not split.
        assertTrue(TeamlinePdfFormatDetector.hasLoneDashTeamSeparator("Rovers - United"))
        assertFalse(TeamlinePdfFormatDetector.hasLoneDashTeamSeparator("Rovers-United"))
    }

    @Test
    fun unreadableOrIncompleteSheetsAreRejectedWithTheirCauseAndTheCopyIsRemoved() = runBlocking {
        val service = TeamlinePdfIntakeService(context)
        // A text file given a .pdf name, so the intake cannot open it as a PDF.
        val notPdf = Uri.fromFile(File(context.cacheDir, "notes.pdf").apply { writeText("Training moves to Tuesday") })
        // The second input is a valid PDF with no text drawn on it; both inputs must come back as
        // Failure or the cast fails the test.
        val outcomes = listOf(notPdf, pdf(context, "blank.pdf", emptyList())).map { service.extractFromUri(it) as PdfExtractionOutcome.Failure }
        // Compares error class names, so the check holds whatever data the error types carry.
        assertEquals(listOf("PdfCouldNotBeOpened", "NoExtractableText"), outcomes.map { it.error::class.simpleName })
        // The temporary copy is removed on failure as well as on success.
        assertTrue(outcomes.all { it.temporaryFileDeleted })

        // Dropping the STAFF heading still extracts cleanly; only the separate parse step rejects
        // it, naming the missing heading.
        val noStaff = service.extractFromUri(pdf(context, "nostaff.pdf", redesigned().filterNot { it.text == "STAFF" }))
        val document = (noStaff as PdfExtractionOutcome.Success).document
        assertEquals(TeamlineParseError.MissingRequiredHeading("STAFF"), TeamlinePdfParser.parse(document).exceptionOrNull())
        // After a successful extraction no file with the intake's temporary-copy prefix is left in
        // the cache folder.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("crfc-teamline-") })
    }

    @Test
    fun shirtNumbersMustBeBlankOrOneToNinetyNineAndAreStoredPlain() {
        val matchId = matchFor(context).matchId
        val repository = MatchdayTeamlineRepository(context)
        val editor = TeamlineSideEditorStateHolder(repository)
        // Slot 3 is given a name first, because the last case shows a number on an empty slot is
        // not kept.
        val base = TeamlineSideDraftEditor.setPlayerName(editor.begin(HOME, matchId), 3, "Colin Hart")
        // One case below the range, one above it, and one with a non-digit.
        for (bad in listOf("0", "100", "7a")) {
            editor.updateDraft(TeamlineSideDraftEditor.setShirtNumber(base, 3, bad))
            assertTrue(bad, editor.save().isFailure)
            assertEquals("Shirt number in slot 3 must be blank or 1–99.", editor.validationMessage)
            // The repository rejects the same draft directly, so the rule holds even for callers
            // that skip the editor.
            assertTrue(repository.updateSide(matchId, editor.draft!!).isFailure)
        }
        // None of the rejected saves created the teamline file.
        assertFalse(configFile(context, "matchday-teamline.json").exists())
        // " 07 " is trimmed and loses its leading zero, storing "7"; a blank number is stored as
        // null.
        for ((good, stored) in listOf(" 07 " to "7", "" to null)) {
            // begin is called again so each save starts from a freshly opened draft.
            editor.begin(HOME, matchId)
            editor.updateDraft(TeamlineSideDraftEditor.setShirtNumber(base, 3, good))
            assertEquals(stored, editor.save().getOrThrow().slot(HOME, 3).shirtNumber)
        }
        // An emptied slot keeps no number.
        val emptied = TeamlineSideDraftEditor.setPlayerName(TeamlineSideDraftEditor.setShirtNumber(base, 3, "9"), 3, " ")
        // The emptied draft goes straight to the repository, which drops the number of "9" because
        // the slot's name is blank.
        assertNull(repository.updateSide(matchId, emptied).getOrThrow().slot(HOME, 3).shirtNumber)
    }

    @Test
    fun captainSlotMarksOnePopulatedStarter() {
        // Three starters with no substitutes; only the third name carries the captain flag.
        val writes = listOf("John Smith (GK)", "Adam Reid", "Liam Shaw (C)").map { TeamlinePlayerWrite(it) }
        var teamline = MatchTeamlineEditor.replaceSide(MatchTeamline.empty("m7"), HOME, writes, emptyList())
        // The flagged name is adopted when no captain is given; a given captain on an empty slot is not.
        assertEquals(3, teamline.homeCaptainSlot)
        // Slot 9 holds no player here, so the requested captain is ignored and slot 3 stays.
        assertEquals(3, MatchTeamlineEditor.replaceSide(teamline, HOME, writes, emptyList(), captainSlot = 9).homeCaptainSlot)

        // Moving the captain rewrites the names: "(C)" is appended to slot 1 and removed from slot
        // 3, so the flag and the slot number always agree.
        teamline = MatchTeamlineEditor.setCaptain(teamline, HOME, 1)
        assertEquals(listOf("John Smith (GK) (C)", "Adam Reid", "Liam Shaw"), teamline.homePlayers.take(3).map { it.rawName })
        assertEquals(1, teamline.homeCaptainSlot)
        // Slot 12 is an empty substitute slot, so the call returns a teamline equal to the input.
        assertEquals(teamline, MatchTeamlineEditor.setCaptain(teamline, HOME, 12))

        // Emptying the captain's slot drops the captain slot, whether by clearing or by a blank name.
        assertNull(MatchTeamlineEditor.clearSlot(teamline, HOME, 1).homeCaptainSlot)
        assertNull(MatchTeamlineEditor.setSlot(teamline, HOME, 1, " ", null).homeCaptainSlot)
        // Editing a different slot, here with a padded number "04", leaves the captain slot alone.
        assertEquals(1, MatchTeamlineEditor.setSlot(teamline, HOME, 2, "Adam Reid", "04").homeCaptainSlot)
        // Clearing a side removes its manager as well as its captain slot.
        assertEquals(null to null, MatchTeamlineEditor.clearSide(teamline, HOME).let { it.homeCaptainSlot to it.homeManager })
    }

    @Test
    fun legacySheetWithSeparateTeamBlocksKeepsBothManagers() {
        // Numbers each player from 1 in list order, as the legacy sheet prints them.
        fun block(players: List<String>) = players.mapIndexed { i, name -> "${i + 1} $name" }
        // Plain text in which each team name heads its own numbered block rather than two columns
        // sharing rows, with both manager lines stacked after the blocks.
        val text = (listOf("Start List", "Division Two / Matchday 7", "Carluke Rovers", "-", "Lanark United",
            "Age category: Senior", "Carluke Rovers") + block(TeamlineTestFiles.HOME) + "Lanark United" + block(AWAY) +
            listOf("Team Manager: Jim Brown", "Team Manager: Bob White", "Substitutions", "12 Tom Hay",
                "GK CP: Goalkeeper, Captain", "Analyticom COMET")).joinToString("\n")
        // Parses the text directly, bypassing the PDF intake.
        val parsed = LegacyAnalyticomTeamlineParser.parse(text).getOrThrow()
        assertEquals(11 to 11, parsed.homeTeam.starters.size to parsed.awayTeam.starters.size)
        // The first away starter gets "(GK)" from the marker in its raw name.
        assertEquals("Alan Jones (GK)", parsed.awayTeam.starters[0].formattedName)
        // The two manager lines are assigned in order, the first to home and the second to away.
        assertEquals("Jim Brown" to "Bob White", parsed.homeTeam.manager to parsed.awayTeam.manager)
    }

    @Test
    fun applyNeedsElevenStartersAtMostSevenSubsAndTheSameMatch() {
        val repository = MatchdayTeamlineRepository(context)
        // Builds players from "n name" lines, numbered from 1.
        fun players(names: List<String>) = names.mapIndexed { i, n -> TeamlinePlayerNameFormatter.toParsedPlayer("${i + 1} $n") }
        // Only home substitutes vary between cases; managers and the two other header fields are
        // null.
        fun document(subs: List<ParsedPlayer>) = ParsedTeamlineDocument(TeamlinePdfFormat.LEGACY_ANALYTICOM, null, null,
            ParsedTeam("Carluke Rovers", players(TeamlineTestFiles.HOME), subs, null), ParsedTeam("Lanark United", players(AWAY), emptyList(), null))

        // 3 + 3 + 2 gives eight substitutes, one over the limit.
        val eightSubs = players(HOME_SUBS + HOME_SUBS + HOME_SUBS.take(2))
        assertEquals("Too many substitutes to import (maximum 7 per side).",
            repository.applyParsedTeamline("m7", document(eightSubs)).exceptionOrNull()?.message)
        // The rejected apply wrote nothing.
        assertFalse(configFile(context, "matchday-teamline.json").exists())

        // Seven substitutes is the largest count accepted.
        assertTrue(repository.applyParsedTeamline("m7", document(eightSubs.take(7))).isSuccess)
        assertEquals(7, repository.current().populatedSubstitutes(HOME).size)
        // Once the store holds m7, applying under another match id fails rather than overwriting
        // it.
        assertEquals("Teamline is scoped to a different match",
            repository.applyParsedTeamline("m8", document(emptyList())).exceptionOrNull()?.message)
        // The failed m8 apply left the stored m7 teamline in place.
        assertEquals("m7", MatchdayTeamlineRepository(context).loadForMatch("m7").matchId)

        val match = matchFor(context)
        // Swaps the two parsed teams to imitate a sheet read the wrong way round.
        val reversed = document(emptyList()).let { it.copy(homeTeam = it.awayTeam, awayTeam = it.homeTeam) }
        assertTrue(TeamlineImportStateHolder.fixtureMismatchWarning(match, reversed)!!.startsWith("Parsed home/away names look reversed"))
        // The fixture's home name is hyphenated while the parsed name is spaced, yet correctly
        // ordered teams draw no warning, so that difference alone does not trigger one.
        assertNull(TeamlineImportStateHolder.fixtureMismatchWarning(match, document(emptyList())))
    }
}
