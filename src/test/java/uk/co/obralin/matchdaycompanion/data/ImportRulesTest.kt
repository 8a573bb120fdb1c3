/*
 * Table-driven checks of the import rules. They cover how ZipPathSecurity classifies raw entry
 * names, how PackageStructureValidator checks required items, and how ReplaceDirectoryPolicy and
 * ReplaceDirectoryValidator treat the folders a package may replace. Several tests finish by
 * running a whole package through ImportTestPackages.validate. This confirms the same rule
 * surfaces as an ImportException with the matching reason or message.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.manifest
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.matchPackage
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages.validate
import uk.co.obralin.matchdaycompanion.data.ZipPathSecurity.EntryValidation
import uk.co.obralin.matchdaycompanion.data.ZipPathSecurity.UnsafeReason

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun zipPathSecurityRejectsUnsafeNamesIgnoresMetadataAndNormalisesTheRest() {
        // Each raw name is paired with the one reason expected for it. If classifyEntry returns
        // anything other than Unsafe, the cast throws and the test fails. A path nested inside an
        // outer folder counts as a wrapping folder.
        mapOf(
            "/x.png" to UnsafeReason.ABSOLUTE_UNIX_PATH,
            "\\x.png" to UnsafeReason.ABSOLUTE_WINDOWS_PATH,
            "../x.png" to UnsafeReason.TRAVERSAL,
            "home-kit/../../x.mp4" to UnsafeReason.TRAVERSAL,
            "a//b.png" to UnsafeReason.EMPTY_PATH_COMPONENT,
            ".hidden/x.png" to UnsafeReason.PATH_BEGINS_WITH_DOT,
            "Match Day/home-kit/x.mp4" to UnsafeReason.WRAPPING_FOLDER,
            "a\u0001.png" to UnsafeReason.CONTROL_CHARACTER,
        ).forEach { (raw, reason) ->
            assertEquals(raw, reason, (ZipPathSecurity.classifyEntry(raw) as EntryValidation.Unsafe).reason)
        }
        // macOS resource-fork files and Finder files are classed as ignored metadata, not as
        // errors, even when they sit inside valid folders.
        listOf("__MACOSX/home-kit/._a.mp4", "home-kit/.DS_Store", "._GoalHome.mp4").forEach { raw ->
            assertTrue(raw, ZipPathSecurity.classifyEntry(raw) is EntryValidation.IgnoredMetadata)
        }
        // The raw name keeps its backslashes, while the normalised path uses forward slashes.
        assertEquals(
            EntryValidation.Valid("home-kit\\events\\a.mp4", "home-kit/events/a.mp4", isDirectory = false),
            ZipPathSecurity.classifyEntry("home-kit\\events\\a.mp4"),
        )
        // Mixed-case config paths normalise to lower case, so the name read back is
        // config/match.json.
        assertEquals("config/match.json", (ZipPathSecurity.classifyEntry("Config/Match.JSON") as EntryValidation.Valid).normalizedPath)
        // A leading "./" and a trailing slash are stripped and the entry is marked as a directory.
        // The folder keeps its capitals.
        assertEquals(
            EntryValidation.Valid("./Goal Images/", "Goal Images", isDirectory = true),
            ZipPathSecurity.classifyEntry("./Goal Images/"),
        )
    }

    @Test
    fun pathThatIsBothFileAndFolderIsRejected() {
        // The ZIP holds both a directory entry and a file at the same path. Validation reports the
        // conflict and names that path in its message.
        val failure = validate(context, matchPackage("Goal Images/x/" to "", "Goal Images/x" to "png")).exceptionOrNull() as ImportException

        assertEquals(ZipPathSecurity.UnsafeReason.FILE_DIRECTORY_CONFLICT, failure.unsafeReason)
        assertTrue(failure.message!!.contains("Goal Images/x"))
    }

    @Test
    fun packageStructureValidatorReportsMissingAndMistypedRequiredItems() {
        // Builds a manifest with the given fragment appended, then returns the first failure
        // reason, or null when every required item is present.
        fun check(required: String, entries: Set<String>, directories: Set<String> = emptySet()) =
            PackageStructureValidator.validateRequiredItems(
                entries,
                directories,
                PackageManifestParser.parse(manifest(extra = required))!!,
            )
        val files = setOf("home-kit/events/a.mp4", "config/players.json")

        // Each fragment starts with a comma because manifest() splices extra directly after the
        // replaceDirectories array.
        assertNull(check(""","requiredDirectories":["home-kit"],"requiredFiles":["config/players.json"]""", files))
        assertEquals(
            ImportFailureReason.REQUIRED_STRUCTURE_MISSING,
            check(""","requiredDirectories":["away-kit"]""", files),
        )
        assertEquals(
            ImportFailureReason.REQUIRED_FILE_MISSING,
            check(""","requiredFiles":["config/players.json"]""", setOf("home-kit/events/a.mp4")),
        )
        // A required file that exists only as a directory is reported as an unsafe entry, not as a
        // missing file.
        assertEquals(
            ImportFailureReason.UNSAFE_ZIP_ENTRY,
            check(""","requiredFiles":["home-kit/events"]""", files + "home-kit/events", setOf("home-kit/events")),
        )

        val missing = validate(
            context,
            matchPackage("package.json" to manifest(extra = ""","requiredFiles":["config/extra.json"]""")),
        ).exceptionOrNull() as ImportException
        // The full message is laid out as a heading, a blank line, a label line, and then the
        // missing path.
        assertEquals(
            "Required package structure is missing\n\nMissing package file:\nconfig/extra.json",
            missing.message,
        )
    }

    @Test
    fun replaceDirectoryPolicyApprovesOnlyTheKitAndGoalImageFolders() {
        // Surrounding spaces are trimmed, backslashes become slashes and the trailing slash is
        // dropped.
        assertEquals("home-kit/events", ReplaceDirectoryPolicy.normalizeDeclaredPath(" home-kit\\events/ "))
        // Rejected cases, in order: a traversal, an absolute path, an unknown top-level folder,
        // config, an unknown kit subfolder and a path three levels deep.
        listOf("../home-kit", "/home-kit", "Movies", "config", "home-kit/other", "a/b/c").forEach {
            assertNull(it, ReplaceDirectoryPolicy.normalizeDeclaredPath(it))
        }
        // Kit folders map under Movies/Match Day/ and the goal-image folder maps under
        // Pictures/Match Day/, each ending in a slash. Config has no media destination.
        assertEquals("Movies/Match Day/away-kit/", ReplaceDirectoryPolicy.installedDestinationForDirectory("away-kit"))
        assertEquals(
            "Pictures/Match Day/Goal Images/",
            ReplaceDirectoryPolicy.installedDestinationForDirectory("Goal Images"),
        )
        assertNull(ReplaceDirectoryPolicy.installedDestinationForDirectory("config"))

        val paths = listOf("home-kit/events/a.mp4", "Goal Images/b.png")
        fun failure(vararg declared: String) =
            ReplaceDirectoryValidator.validate(declared.toList(), paths).failure?.reason
        assertEquals(ImportFailureReason.UNSAFE_REPLACE_DIRECTORY, failure("../x"))
        assertEquals(ImportFailureReason.UNSUPPORTED_REPLACE_DIRECTORY, failure("other"))
        // "home-kit" and "home-kit/" normalise to the same folder, so declaring both counts as a
        // duplicate.
        assertEquals(ImportFailureReason.DUPLICATE_REPLACE_DIRECTORY, failure("home-kit", "home-kit/"))
        // The normalised list keeps the order in which the directories were declared.
        assertEquals(
            listOf("home-kit/events", "Goal Images"),
            ReplaceDirectoryValidator.validate(listOf("home-kit/events/", "Goal Images"), paths).normalizedDirectories,
        )

        // The unsupported replace directory also stops validation of a whole package, with the
        // same reason.
        val rejected = validate(
            context,
            matchPackage("package.json" to manifest(replaceDirectories = listOf("other"))),
        ).exceptionOrNull() as ImportException
        assertEquals(ImportFailureReason.UNSUPPORTED_REPLACE_DIRECTORY, rejected.reason)
    }
}
