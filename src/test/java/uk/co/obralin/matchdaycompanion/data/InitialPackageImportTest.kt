/*
 * Runs full imports of the default match package and its variants, then checks every place an
 * import writes. These are the counts in the result, the media-store rows, the private files under
 * filesDir/matchday, the asset index and the active match. Other tests cover replace-directory
 * updates, rejection messages with their copy diagnostic, discarding a validated ZIP and reset.
 * One test drives MediaAssetInstaller through a gateway wrapper that fails a single update.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.install
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.manifest
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.matchPackage
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.mediaRows
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.validate

@RunWith(RobolectricTestRunner::class)
class InitialPackageImportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so the File is rebuilt from the current filesDir on each access.
     */
    private val matchdayDir get() = File(context.filesDir, "matchday")

    @Test
    fun validMatchPackageInstallsMediaConfigAndIndex() {
        val outcome = install(context, matchPackage())

        val result = (outcome as ImportOutcome.Success).result
        // The package holds two videos, one image and two private config files. The total of 6 is
        // one more than 2 + 1 + 2.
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
        // The players configuration must be copied byte for byte into private storage.
        assertEquals("""{"Players":[{"firstName":"John","secondName":"Smith","id":"p01"}]}""",
            File(matchdayDir, "config/players.json").readText())
        assertTrue(File(matchdayDir, "config/matchday_updates.json").exists())
        val index = ImportedAssetIndexRepository(context).loadIndex()!!
        assertEquals("pkg-1", index.packageId)
        // The index lists five assets. package.json and config/match.json are not among them.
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
        // Only video and image assets are checked for media-store content URIs. Private assets are
        // excluded before contentUri is read.
        assertTrue(index.assets.filter { it.mediaType != AssetMediaType.PRIVATE }.all { it.contentUri!!.startsWith("content://media/") })
        assertEquals("pkg-1", JSONObject(File(matchdayDir, "config/installed-package.json").readText()).getString("packageId"))
        assertEquals("m1", ActiveMatchRepository(context).loadActiveMatch()!!.matchId)
    }

    @Test
    fun aVideoInstalledAfterTheSameNameInASubfolderLeavesThatOne() {
        // The result map keeps the remaining defaults, then the older same-named video in a
        // subfolder, then GoalHome.mp4 again. This order makes the subfolder copy install first.
        val entries = matchPackage().apply { remove("home-kit/events/GoalHome.mp4") } +
            listOf("home-kit/events/old/GoalHome.mp4" to "video-old", "home-kit/events/GoalHome.mp4" to "video-goal")

        assertTrue(install(context, entries) is ImportOutcome.Success)

        assertTrue("Movies/Match Day/home-kit/events/old/GoalHome.mp4 video/mp4" in mediaRows(context))
        assertTrue("Movies/Match Day/home-kit/events/GoalHome.mp4 video/mp4" in mediaRows(context))
    }

    @Test
    fun aFailedOverwriteAfterTheCopyIsNotReportedAsInstalled() {
        val real = AndroidMediaStoreMediaGateway(context)
        var refused = false
        // Delegates every call to the real gateway. The one exception is the first update that
        // clears the pending flag, which it refuses once and then lets through.
        val refusesOneUnpending = object : MediaStoreMediaGateway by real {
            override fun update(uri: String, request: MediaStoreUpdateRequest): Boolean =
                if (request.pending == false && !refused) { refused = true; false } else real.update(uri, request)
        }
        // Calls the installer directly with a fixed name, so the second call targets the same
        // media-store location as the first.
        fun installIntro(gateway: MediaStoreMediaGateway, content: String) = MediaAssetInstaller(gateway).installMediaForTests(
            zipRelativePath = "Intro.mp4",
            input = content.byteInputStream(),
            collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
            mimeType = "video/mp4",
            mediaStoreRelativePath = AssetStoragePaths.videoMediaStoreRelativePath("Intro.mp4"),
            logicalPath = "Intro.mp4",
            isPackageOwnedDirectory = AssetStoragePaths::isPackageOwnedVideoMediaStoreDirectory,
            mediaType = AssetMediaType.VIDEO,
        )
        assertTrue(installIntro(real, "intro").finalUri != null)

        // The refused un-pending step comes after the content has been copied. The report must
        // still carry no final URI.
        val report = installIntro(refusesOneUnpending, "intro-2")

        assertTrue(refused)
        assertEquals(null, report.finalUri)
    }

    @Test
    fun replaceDirectoryPackageReplacesTheOldVideos() {
        install(context, matchPackage())
        // An update package that replaces home-kit/events and carries only one new video. It has
        // no config/match.json.
        val update = mapOf(
            "package.json" to manifest(
                packageType = "update",
                replaceDirectories = listOf("home-kit/events"),
                extra = ""","updateType":"playerVideos"""",
            ),
            "home-kit/events/KickOff.mp4" to "video-kickoff",
        )

        val result = (install(context, update) as ImportOutcome.Success).result

        assertEquals(1, result.videoDirectoriesReplaced)
        // Both old event videos are gone. The goal image stays because its folder was not declared
        // for replacement.
        assertEquals(
            setOf(
                "Movies/Match Day/home-kit/events/KickOff.mp4 video/mp4",
                "Pictures/Match Day/Goal Images/John Smith.png image/png",
            ),
            mediaRows(context),
        )
        val indexed = ImportedAssetIndexRepository(context).loadIndex()!!.assets.map { it.relativePath }
        assertTrue("home-kit/events/KickOff.mp4" in indexed)
        // The asset index drops the replaced videos as well, not only the media store.
        assertFalse("home-kit/events/GoalHome.mp4" in indexed)
    }

    @Test
    fun rejectedPackagesGiveTheirOwnMessagesAndACopyDiagnostic() {
        fun rejection(entries: Map<String, String>): ImportException =
            validate(context, entries).exceptionOrNull() as ImportException

        val unsafe = rejection(matchPackage("../x.png" to "png"))
        assertEquals(ImportFailureReason.UNSAFE_ZIP_ENTRY, unsafe.reason)
        assertTrue(unsafe.message!!.contains("Raw entry:\n../x.png"))
        // The copy diagnostic keeps the offending raw entry name after validation fails.
        assertTrue(ZipImportTraceLogger.peekCopyDiagnostic()!!.contains("../x.png"))

        val version = rejection(matchPackage("package.json" to manifest(formatVersion = 2)))
        assertEquals("Unsupported package version", version.message)

        val noMatchJson = rejection(matchPackage().apply { remove("config/match.json") })
        assertEquals(ImportFailureReason.MISSING_MATCH_JSON, noMatchJson.reason)
        // Only the start of the message is fixed; more text may follow it.
        assertTrue(noMatchJson.message!!.startsWith("Match package is missing config/match.json"))
        assertTrue(ZipImportTraceLogger.peekCopyDiagnostic()!!.isNotBlank())
    }

    @Test
    fun discardAfterValidationDeletesTheTemporaryZip() {
        val validated = validate(context, matchPackage()).getOrThrow()
        // Validation leaves the temporary ZIP on disk for a later install, so discarding it has to
        // delete the file.
        assertTrue(validated.zipFile.exists())

        InitialPackageImporter(context).discard(validated)

        assertFalse(validated.zipFile.exists())
    }

    @Test
    fun resetRemovesMediaRowsAndPrivateData() {
        install(context, matchPackage())

        // reset is a suspend call, so it is run blocking.
        val outcome = runBlocking { ImportedDataResetManager(context).reset() }

        assertEquals(ResetOutcome.Success, outcome)
        assertEquals(emptySet<String>(), mediaRows(context))
        assertFalse(matchdayDir.exists())
    }
}
