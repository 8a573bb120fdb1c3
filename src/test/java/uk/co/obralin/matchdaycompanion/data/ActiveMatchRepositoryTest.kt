/*
 * Checks that ActiveMatchRepository writes a parsed match and reads it back, and that it refuses a
 * stored match file that fails validation. Each read goes through a new repository instance, so
 * results reflect what was written to storage.
 */
package uk.co.obralin.matchdaycompanion.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class ActiveMatchRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private val matchJson = """
        {"formatVersion":1,"matchId":"m1","competition":"League Cup","homeTeam":"Carluke-Rovers",
         "awayTeam":"Lanark United","venue":"Loch Park","date":"2026-08-01","kickOff":"15:00"}
    """.trimIndent()

    @Test
    fun promotedMatchIsReadBackAsTheActiveMatch() {
        val repository = ActiveMatchRepository(context)
        // The JSON is known to be valid, so the nullable result of parse is asserted non-null.
        val match = MatchJsonParser.parse(matchJson)!!

        assertTrue(repository.promoteMatch(match))

        // A fresh instance ensures the match is read back from storage, not from the instance that
        // promoted it.
        val loaded = ActiveMatchRepository(context).loadActiveMatch()
        assertNotNull(loaded)
        assertEquals("Carluke-Rovers v Lanark United", loaded!!.fixtureSummary())
        assertEquals("2026-08-01", loaded.date)
    }

    @Test
    fun invalidMatchFileIsReportedAndNotLoaded() {
        // Only the date is changed, to a slash-separated form, so validation must name "date" as
        // the failing field.
        val badDate = matchJson.replace("2026-08-01", "01/08/2026")
        val error = MatchJsonValidator.validate(badDate)
        assertEquals("date", error?.field)

        // The invalid JSON is written straight to the path the active match is read from, skipping
        // promoteMatch. Loading must then return null instead of throwing.
        val file = ImportedAssetIndexRepository(context).getPrivateFile("config/active-match.json")
        file.parentFile?.mkdirs()
        file.writeText(badDate)
        assertNull(ActiveMatchRepository(context).loadActiveMatch())
    }
}
