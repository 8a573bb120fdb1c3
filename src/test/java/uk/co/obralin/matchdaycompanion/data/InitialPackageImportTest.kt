package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.install
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.matchPackage
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.mediaRows

@RunWith(RobolectricTestRunner::class)
class InitialPackageImportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val matchdayDir get() = File(context.filesDir, "matchday")

    @Test
    fun validMatchPackageInstallsMediaConfigAndIndex() {
        val outcome = install(context, matchPackage())

        val result = (outcome as ImportOutcome.Success).result
        assertEquals(2, result.videosInstalled)
        assertEquals(1, result.imagesInstalled)
        assertEquals(2, result.configurationFilesInstalled)
        assertTrue(result.matchConfigurationProcessed)
        assertEquals(6, result.totalInstalled)
        assertEquals("Carluke-Rovers v Lanark United", result.loadedMatchSummary)
        assertEquals(
            setOf(
                "Movies/Match Day/home-kit/events/GoalHome.mp4 video/mp4",
                "Movies/Match Day/home-kit/events/Substitution.mp4 video/mp4",
                "Pictures/Match Day/Goal Images/John Smith.png image/png",
            ),
            mediaRows(context),
        )
        assertEquals("""{"Players":[{"firstName":"John","secondName":"Smith","id":"p01"}]}""",
            File(matchdayDir, "config/players.json").readText())
        assertTrue(File(matchdayDir, "config/matchday_updates.json").exists())
        val index = ImportedAssetIndexRepository(context).loadIndex()!!
        assertEquals("pkg-1", index.packageId)
        assertEquals(
            mapOf(
                "home-kit/events/GoalHome.mp4" to AssetMediaType.VIDEO,
                "home-kit/events/Substitution.mp4" to AssetMediaType.VIDEO,
                "Goal Images/John Smith.png" to AssetMediaType.IMAGE,
                "config/matchday_updates.json" to AssetMediaType.PRIVATE,
                "config/players.json" to AssetMediaType.PRIVATE,
            ),
            index.assets.associate { it.relativePath to it.mediaType },
        )
        assertTrue(index.assets.filter { it.mediaType != AssetMediaType.PRIVATE }.all { it.contentUri!!.startsWith("content://media/") })
        assertEquals("pkg-1", JSONObject(File(matchdayDir, "config/installed-package.json").readText()).getString("packageId"))
        assertEquals("m1", ActiveMatchRepository(context).loadActiveMatch()!!.matchId)
    }
}
