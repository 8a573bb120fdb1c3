/*
 * Builds the shared inputs for the teamline tests: one active match, paths into the app's private
 * config folder, and one-page PDFs drawn from positioned text. The sheet builders return lists of
 * At entries rather than files, so a test can change, drop or move single lines before pdf renders
 * them, as the side-by-side and no-staff cases do. The y values count down from the top of the
 * page and are flipped when drawn. Roster names carry GK and CP markers, which the imported
 * results show as "(GK)" and "(C)".
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import uk.co.obralin.matchdaycompanion.data.ActiveMatchRepository
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchJsonParser

/** Team sheets, config files and the active match that the teamline tests make. */
object TeamlineTestFiles {
    /** Text placed at x and y (from the top of an A4 page). */
    data class At(val x: Float, val y: Float, val text: String)

    /**
     * Eleven home starters; the first is marked as goalkeeper and the last as captain.
     */
    val HOME = listOf("John Smith GK", "Adam Reid", "Colin Hart", "Dean Moss", "Euan Kerr", "Fraser Bain",
        "Gary Lamb", "Hugh Dunn", "Iain Ross", "Kyle Wood", "Liam Shaw CP")
    val AWAY = listOf("Alan Jones GK", "Bill Gray", "Carl Voss", "Dave Lyle", "Eric Ward", "Finn Hale",
        "Greg Rowe", "Hal Moore", "Ivan Cole", "Jack Neil", "Kurt Page")
    /**
     * Three home and two away substitutes; the builders number them from 12.
     */
    val HOME_SUBS = listOf("Tom Hay", "Ross Guy", "Neil Fox")
    val AWAY_SUBS = listOf("Ian Bell", "Sean Tait")

    fun matchFor(context: Context): Match {
        /**
         * The !! fails the test at once if the JSON does not parse. The match id is m7, and the
         * home name is hyphenated unlike the sheets.
         */
        val match = MatchJsonParser.parse(
            """{"formatVersion":1,"matchId":"m7","competition":"Lowland League","homeTeam":"Carluke-Rovers",
               "awayTeam":"Lanark United","venue":"Loch Park","date":"2024-10-12","kickOff":"15:00"}""",
        )!!
        /**
         * Makes this the active match, which the import flow reads.
         */
        ActiveMatchRepository(context).promoteMatch(match)
        return match
    }

    /**
     * Config files resolve through the asset index repository's private folder under "config/".
     */
    fun configFile(context: Context, name: String): File =
        ImportedAssetIndexRepository(context).getPrivateFile("config/$name")

    fun writeConfig(context: Context, name: String, text: String) =
        configFile(context, name).apply { parentFile?.mkdirs() }.writeText(text)

    /**
     * The home column sits at x 40 and the away column at x 320, with rows 14 apart. Each row is
     * prefixed by its number from first, so first = 12 gives "12 ...", "13 ...".
     */
    private fun rows(y: Float, left: List<String>, right: List<String>, first: Int = 1): List<At> =
        left.mapIndexed { i, name -> At(40f, y + 14 * i, "${first + i} $name") } +
            right.mapIndexed { i, name -> At(320f, y + 14 * i, "${first + i} $name") }

    /** The redesigned Scottish FA layout: headings in order, teams in two columns. */
    fun redesigned(home: List<String> = HOME): List<At> {
        // 110 + 154 + 10 = 274: below eleven starter rows with a 10 pt gap. The positions stay
        // fixed even when home is shortened.
        val subsY = 110f + 14 * 11 + 10
        // 274 + 56 = 330: room for the heading plus three substitute rows, the longer of the two
        // lists.
        val staffY = subsY + 14 * 4
        return listOf(
            At(40f, 40f, "Lowland League"), At(40f, 54f, "Date/Time: 12/10/2024 15:00"),
            At(40f, 80f, "LINEUPS"), At(40f, 96f, "Carluke Rovers"), At(320f, 96f, "Lanark United"),
        ) + rows(110f, home, AWAY) + At(40f, subsY, "SUBSTITUTES") + rows(subsY + 14, HOME_SUBS, AWAY_SUBS, 12) +
            listOf(
                At(40f, staffY, "STAFF"), At(40f, staffY + 14, "Team Manager: Jim Brown"),
                At(320f, staffY + 14, "Team Manager: Bob White"), At(40f, staffY + 40, "MATCH OFFICIALS"),
                At(40f, 800f, "COMET - Scottish Football Association"),
            )
    }

    /** The legacy Analyticom COMET layout: plain lines, players in two columns. */
    fun legacy(): List<At> {
        val top = listOf("Start List", "Division Two / Matchday 7", "Date/time: 12.10.2024 15:00",
            "Carluke Rovers", "-", "Lanark United", "Age category: Senior")
            .mapIndexed { i, text -> At(40f, 40f + 14 * i, text) }
        // 150 + 154 = 304 with no gap, and staff at 304 + 56 = 360; the managers stack in one
        // column here, unlike the redesigned layout.
        val subsY = 150f + 14 * 11
        val staffY = subsY + 14 * 4
        return top + rows(150f, HOME, AWAY) + At(40f, subsY, "Substitutions") +
            rows(subsY + 14, HOME_SUBS, AWAY_SUBS, 12) + listOf(
                At(40f, staffY, "Team Manager: Jim Brown"), At(40f, staffY + 14, "Team Manager: Bob White"),
                At(40f, staffY + 28, "GK CP: Goalkeeper, Captain"), At(40f, 800f, "Analyticom COMET"),
            )
    }

    /** Writes a one-page PDF in Courier 10 pt; a user password encrypts it. */
    fun pdf(context: Context, name: String, texts: List<At>, userPassword: String? = null): Uri {
        // Written into the cache folder under the given name, replacing any earlier file with that
        // name.
        val file = File(context.cacheDir, name)
        PDDocument().use { document ->
            val page = PDPage(PDRectangle.A4)
            document.addPage(page)
            PDPageContentStream(document, page).use { stream ->
                stream.setFont(PDType1Font.COURIER, 10f)
                texts.forEach {
                    stream.beginText()
                    // PDF coordinates start at the bottom left, so y is flipped: At y 40 is drawn
                    // 40 pt below the top edge.
                    stream.newLineAtOffset(it.x, PDRectangle.A4.height - it.y)
                    // Each entry gets its own text block, so every position is absolute rather
                    // than relative to the previous line.
                    stream.showText(it.text)
                    stream.endText()
                }
            }
            // The user password is what stops the file opening without it; protection is set
            // before save, which applies the encryption.
            userPassword?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            document.save(file)
        }
        // A file Uri, which the intake service reads like any picked document.
        return Uri.fromFile(file)
    }
}
