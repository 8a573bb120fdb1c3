/*
 * Builds a match package in memory, installs it through the real import path and then writes a
 * full home and away teamline, so the screen tests start from stored data. The package holds a
 * manifest, the match and action configs, and one entry per video path whose contents are that
 * path string. The share test relies on this when it reads back a copied video. install also
 * resets the shared match state store and clears FileProvider's root cache, so call it before
 * setting content. insertVideo is separate: it creates a pending MediaStore row, writes the path
 * bytes into it and then publishes it.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context
import android.provider.MediaStore
import androidx.core.content.FileProvider
import uk.co.obralin.matchdaycompanion.data.ActiveMatchRepository
import uk.co.obralin.matchdaycompanion.data.AndroidMediaStoreMediaGateway
import uk.co.obralin.matchdaycompanion.data.AssetStoragePaths
import uk.co.obralin.matchdaycompanion.data.ImportOutcome
import uk.co.obralin.matchdaycompanion.data.ImportTestPackages
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.MediaStoreInsertRequest
import uk.co.obralin.matchdaycompanion.data.MediaStoreUpdateRequest
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlinePlayerWrite
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/** A matchday package installed through the import, with a stored teamline. */
object MatchdayTestData {
    /**
     * Both videos are installed by default; leaving SUB_VIDEO out makes the substitution tile show
     * "Missing video".
     */
    const val GOAL_VIDEO = "home-kit/events/GoalHome.mp4"
    const val SUB_VIDEO = "home-kit/events/Substitution.mp4"

    /**
     * The team names here fill the {eventTeam} token and the scoreline in the goal text that the
     * screen test expects.
     */
    const val MATCH_JSON = """{"formatVersion":1,"matchId":"m1","competition":"League Cup","homeTeam":"Carluke-Rovers",
        "awayTeam":"Lanark United","venue":"Loch Park","date":"2026-08-01","kickOff":"15:00"}"""

    /**
     * Defines two actions. The goal action raises the home score and asks for an optional scorer
     * from the event team. The substitution action asks for a team and then an off/on pair. Tests
     * match the first template of each action.
     */
    const val CONFIG_JSON = """{"actions":[{"id":"goalHome","title":"Goal Home","icon":"soccerball","iconTint":"green",
 "videoFilename":"GoalHome.mp4","scoreEffect":"incrementHome","questions":[{"id":"scorer","label":"Who scored?",
 "type":"playerChoice","source":"eventTeam","placeholderToken":"player","required":false}],
 "outputTemplates":["GOAL! {player} scores for {eventTeam}. {scoreline}","GOAL for {eventTeam}! {scoreline}"]},
 {"id":"substitution","title":"Substitution","icon":"arrow.triangle.2.circlepath","videoFilename":"Substitution.mp4",
 "questions":[{"id":"subTeam","label":"Which team?","type":"teamChoice","teamToken":"eventTeam",
 "options":["homeTeam","awayTeam"]},{"id":"subs","label":"Who is coming off and on?",
 "type":"substitutionSelection","placeholderToken":"substitutionDetail"}],
 "outputTemplates":["{substitutionTitle} for {eventTeam}: {substitutionDetail}"]}]}"""

    /** Imports a match package holding the config and [videos] (each file's bytes are its path), then stores the teamline. */
    fun install(context: Context, videos: List<String> = listOf(GOAL_VIDEO, SUB_VIDEO)): Match {
        // associateWith maps each video path to itself, so every video file's bytes are its own
        // path.
        val entries = mapOf(
            "package.json" to ImportTestPackages.manifest(),
            "config/match.json" to MATCH_JSON,
            "config/matchday_updates.json" to CONFIG_JSON,
        ) + videos.associateWith { it }
        // check throws if the import does not report Success, so a broken package fails the test
        // here and not at some later assertion.
        check(ImportTestPackages.install(context, entries) is ImportOutcome.Success)
        // A successful import is expected to leave an active match; !! fails fast if it does not.
        val match = ActiveMatchRepository(context).loadActiveMatch()!!
        MatchdayTeamlineRepository(context).apply {
            // The match's teamline is loaded before either side is replaced.
            loadForMatch(match.matchId)
            // Home has starters numbered 1 to 11 and one bench player numbered 12. Tests rely on
            // slot 9 as the scorer and on 12 as the substitute coming on.
            replaceSide(TeamlineSide.HOME, (1..11).map { TeamlinePlayerWrite("John Home$it", "$it") }, listOf(TeamlinePlayerWrite("Sam Bench", "12")))
            // Away has eleven starters and no bench.
            replaceSide(TeamlineSide.AWAY, (1..11).map { TeamlinePlayerWrite("Al Away$it", "$it") }, emptyList())
        }
        // Clears score, roster and completed actions left in the shared store by an earlier test.
        MatchdayMatchStateStore.resetSharedForTests()
        // FileProvider caches its roots per authority for the process, while Robolectric gives each test a new cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return match
    }

    /** Inserts a pending row, writes the bytes, then publishes it, as the media installer does. */
    fun insertVideo(context: Context, zipRelativePath: String): String {
        // The display name and relative path both come from the zip path through
        // AssetStoragePaths.
        val gateway = AndroidMediaStoreMediaGateway(context)
        // The row is inserted with pending set, so it stays unpublished until its bytes are
        // written; a null insert fails at !!.
        val uri = gateway.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
            MediaStoreInsertRequest(
                AssetStoragePaths.privateFileName(zipRelativePath),
                AssetStoragePaths.videoMediaStoreRelativePath(zipRelativePath),
                "video/mp4",
                pending = true,
            ),
        )!!
        // Mode "wt" truncates before writing. The bytes are the path string, matching what install
        // puts in the package.
        gateway.openOutputStream(uri, "wt")!!.use { it.write(zipRelativePath.toByteArray()) }
        // Clearing pending publishes the row; check fails the caller if the update reports false.
        check(gateway.update(uri, MediaStoreUpdateRequest(pending = false)))
        return uri
    }
}
