/*
 * Test helpers that build package ZIPs from maps of entry names to contents and run them through
 * the same validator and importer the app uses. matchPackage gives a complete default match
 * package, and manifest renders package.json with JSON fragments spliced in. zip writes a
 * temporary file and returns its file URI. validate and install block on the suspend calls with
 * runBlocking, and mediaRows reads the external media store back so tests can compare installed
 * media.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

/** Builds package ZIPs for the import tests and runs them the way AppRoot does. */
object ImportTestPackages {
    const val MATCH_JSON = """{"formatVersion":1,"matchId":"m1","competition":"League Cup","homeTeam":"Carluke-Rovers","awayTeam":"Lanark United","venue":"Loch Park","date":"2026-08-01","kickOff":"15:00"}"""

    /**
     * extra is inserted verbatim after the replaceDirectories array and before the closing brace,
     * so it must begin with a comma. Directory names are quoted without escaping.
     */
    fun manifest(
        packageType: String = "match",
        formatVersion: Int = 1,
        replaceDirectories: List<String> = emptyList(),
        extra: String = "",
    ): String = """{"formatVersion":$formatVersion,"packageId":"pkg-1","displayName":"Test package",""" +
        """"packageType":"$packageType","packageInfo":"Round 1",""" +
        """"replaceDirectories":[${replaceDirectories.joinToString(",") { "\"$it\"" }}]$extra}"""

    /**
     * linkedMapOf keeps insertion order, which becomes the ZIP entry order. putAll overwrites a
     * default that has the same name in place and appends new names at the end. The map is mutable
     * so tests can remove entries.
     */
    fun matchPackage(vararg extra: Pair<String, String>): MutableMap<String, String> = linkedMapOf(
        "package.json" to manifest(),
        "config/match.json" to MATCH_JSON,
        "config/matchday_updates.json" to """{"actions":[]}""",
        "config/players.json" to """{"Players":[{"firstName":"John","secondName":"Smith","id":"p01"}]}""",
        "home-kit/events/GoalHome.mp4" to "video-goal",
        "home-kit/events/Substitution.mp4" to "video-sub",
        "Goal Images/John Smith.png" to "png-bytes",
    ).apply { putAll(extra) }

    fun zip(context: Context, entries: Map<String, String>): Uri {
        // The temporary ZIP is created in the parent of filesDir and is not deleted here.
        val file = File.createTempFile("package", ".zip", context.filesDir.parentFile)
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                // Every entry holds the bytes of a short string, so the media files are
                // placeholder text, not real video or images.
                zip.write(content.toByteArray())
                zip.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    fun validate(context: Context, entries: Map<String, String>): Result<ValidatedInitialPackage> =
        runBlocking { InitialPackageValidator(context).validate(zip(context, entries)) }

    /**
     * A validation failure is thrown by getOrThrow, so install never returns an outcome for a
     * rejected package.
     */
    fun install(context: Context, entries: Map<String, String>): ImportOutcome = runBlocking {
        val validated = InitialPackageValidator(context).validate(zip(context, entries)).getOrThrow()
        InitialPackageImporter(context).install(validatedPackage = validated, onProgress = {})
    }

    /** "relativePath/displayName mimeType" of every row in the media store. */
    fun mediaRows(context: Context): Set<String> {
        val projection = arrayOf(
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        // Every row of the external Files collection is read. The relative path ends in a slash,
        // so it joins the display name directly, for example the events folder followed by
        // GoalHome.mp4 and then " video/mp4".
        return context.contentResolver.query(MediaStore.Files.getContentUri("external"), projection, null, null, null)!!
            .use { cursor ->
                buildSet { while (cursor.moveToNext()) add("${cursor.getString(0)}${cursor.getString(1)} ${cursor.getString(2)}") }
            }
    }
}
