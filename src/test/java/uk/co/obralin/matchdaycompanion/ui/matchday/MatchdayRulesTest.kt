/*
 * Tests the match-day update rules: which action tiles each kit enables, refreshing the asset
 * index from the media store, and parsing and validating the updates config. It also covers
 * resolving output templates, choosing a playback video, checking a share against the teamline and
 * transaction, and settling a goal event only once. The parsed config's first action is a goal
 * whose first question picks a scorer, and the parsed match supplies the team names and venue seen
 * in template text. Tests that use stored files call MatchdayTestData.install before loading the
 * config and index from storage.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.MatchJsonParser
import uk.co.obralin.matchdaycompanion.data.MatchdayActionAvailability
import uk.co.obralin.matchdaycompanion.data.MatchdayActionGrouper
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.MatchdayPackageAssetPathNormalizer
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesJsonValidator
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesLoadResult
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesParser
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesRepository
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamlineFingerprint
import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareService
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamlineEditor
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayEventCompletion
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayScoreState
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoResolver
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoResolver.PlaybackSource
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayVideoUriResolver
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayChoiceOutput
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTemplateEngine
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTemplateResolution
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowAnswers
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowEngine
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreview
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreviewBuilder

@RunWith(RobolectricTestRunner::class)
class MatchdayRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Parsed once from the fixture JSON, not read from storage; the !! fails the test if parsing
     * returns null.
     */
    private val config = MatchdayUpdatesParser.parse(MatchdayTestData.CONFIG_JSON)!!
    private val goal = config.actions[0]
    private val match = MatchJsonParser.parse(MatchdayTestData.MATCH_JSON)!!

    @Test
    fun tilesFollowTheSelectedKitsIndexedVideos() {
        // The goal video is installed only for the home kit and the substitution video only for
        // the away kit.
        MatchdayTestData.install(context, listOf(MatchdayTestData.GOAL_VIDEO, "away-kit/events/Substitution.mp4"))
        val loaded = (MatchdayUpdatesRepository(context).loadConfiguration() as MatchdayUpdatesLoadResult.Success).config
        val index = ImportedAssetIndexRepository(context).loadIndex()
        // Groups actions into sections and refreshes the index for the kit, then maps each action
        // id to its disabled reason, where null means enabled.
        fun reasons(kit: MatchdayKit) = MatchdayActionGrouper.group(loaded).flatMap { section ->
            MatchdayActionAvailability.resolveSectionTileStates(
                section, match.competition, kit, MatchdayAssetIndexRefresher.refresh(context, loaded, index, kit),
            )
        }.associate { it.action.id to it.disabledReason }

        assertEquals(mapOf("goalHome" to null, "substitution" to "Missing video"), reasons(MatchdayKit.HOME))
        // Each tile is enabled only in the kit whose folder holds its video.
        assertEquals(mapOf("goalHome" to "Missing video", "substitution" to null), reasons(MatchdayKit.AWAY))
    }

    @Test
    fun refreshIndexesKitVideosFoundInTheMediaStoreAndReplacesStaleUris() {
        MatchdayTestData.install(context, listOf(MatchdayTestData.GOAL_VIDEO))
        // Added to the media store separately, so only a refresh can bring it into the index.
        val subUri = MatchdayTestData.insertVideo(context, MatchdayTestData.SUB_VIDEO)
        // Points every indexed asset at a media row that does not exist.
        val stale = ImportedAssetIndexRepository(context).loadIndex()!!.let { index ->
            index.copy(assets = index.assets.map { it.copy(contentUri = "content://media/external/video/media/999") })
        }
        val goalUri = MatchdayVideoUriResolver.resolveReadableUri(context, MatchdayTestData.GOAL_VIDEO)

        // The refresh replaces the stale Uri with the readable one and adds the newly found
        // substitution video.
        val refreshed = MatchdayAssetIndexRefresher.refresh(context, config, stale, MatchdayKit.HOME)!!
        val uris = refreshed.assets.associate { it.relativePath to it.contentUri }
        assertEquals(listOf(goalUri, subUri), listOf(uris[MatchdayTestData.GOAL_VIDEO], uris[MatchdayTestData.SUB_VIDEO]))
        // A second refresh of an up-to-date index returns an equal index.
        assertEquals(refreshed, MatchdayAssetIndexRefresher.refresh(context, config, refreshed, MatchdayKit.HOME))
        // A path with no media store row resolves to null.
        assertNull(MatchdayVideoUriResolver.resolveReadableUri(context, "away-kit/events/GoalHome.mp4"))
    }

    @Test
    fun parserReadsOptionsAndValidatorAndParserRejectUnusableFiles() {
        assertEquals(listOf("homeTeam", "awayTeam"), config.actions[1].questions[0].teamOptions)
        // Uses "updates" as the top-level key and "label" in place of "title"; the bare "untitled"
        // entry is dropped while the usable one is kept.
        val card = MatchdayUpdatesParser.parse(
            """{"updates":[{"id":"card","label":"Card","questions":[{"id":"colour","type":"singleChoice",
               "options":[{"id":"yellow","label":"Yellow","templates":["Yellow card"]}]}]},{"id":"untitled"}]}""",
        )!!
        assertEquals(listOf("card"), card.actions.map { it.id })
        assertEquals("Card", card.actions[0].title)
        assertEquals(listOf("Yellow card"), card.actions[0].questions[0].choiceOptions.single().templates)

        // A config whose only action is unusable parses to null as a whole.
        assertNull(MatchdayUpdatesParser.parse("""{"actions":[{"id":"x"}]}"""))
        assertNull(MatchdayUpdatesParser.parse("[]"))
        // The validator returns null for a usable file; for a bad one it reports the config file
        // path.
        assertNull(MatchdayUpdatesJsonValidator.validate(MatchdayTestData.CONFIG_JSON))
        assertEquals("config/matchday_updates.json", MatchdayUpdatesJsonValidator.validate("[1]")!!.filePath)
    }

    @Test
    fun templatesFollowTheAnswersAndOptionTemplatesWin() {
        val scorer = goal.questions[0]
        fun texts(answers: MatchdayWorkflowAnswers) =
            (MatchdayTemplateEngine.resolve(goal, match, answers, 1, 0) as MatchdayTemplateResolution.Success).resolvedTemplates

        assertEquals(listOf("GOAL! Ann Lee scores for Carluke-Rovers. Carluke-Rovers 1-0 Lanark United"),
            texts(MatchdayWorkflowAnswers().withPlayerAnswer(scorer, "Ann Lee")))
        // Skipping the optional scorer selects the template without a scorer name.
        assertEquals(listOf("GOAL for Carluke-Rovers! Carluke-Rovers 1-0 Lanark United"),
            texts(MatchdayWorkflowAnswers().withSkippedOptional(scorer.id)))

        // The red option has its own template and the yellow one has none; the action also has its
        // own output template.
        val card = MatchdayUpdatesParser.parse(
            """{"actions":[{"id":"card","title":"Card","outputTemplates":["Card at {venue}"],"questions":[{"id":"colour",
               "type":"singleChoice","usesOptionTemplates":true,"options":[{"id":"red","label":"Red","templates":["Red card at {venue}"]},
               {"id":"yellow","label":"Yellow"}]}]}]}""",
        )!!.actions[0]
        val colour = card.questions[0]
        fun cardText(optionIndex: Int) = (MatchdayTemplateEngine.resolve(card, match,
            MatchdayWorkflowAnswers().withChoiceAnswer(colour, MatchdayChoiceOutput.selectionFor(colour.choiceOptions[optionIndex])),
        ) as MatchdayTemplateResolution.Success).resolvedTemplates
        assertEquals(listOf("Red card at Loch Park"), cardText(0))
        // An option without templates falls back to the action's template; {venue} is filled from
        // the match in both cases.
        assertEquals(listOf("Card at Loch Park"), cardText(1))
        // An action with no templates at all resolves to Error.
        assertTrue(MatchdayTemplateEngine.resolve(goal.copy(outputTemplates = emptyList()), match, MatchdayWorkflowAnswers())
            is MatchdayTemplateResolution.Error)
    }

    @Test
    fun goalVideoIsPersonalOnlyForTheClubsScorerAndUnopenableVideosAreReported() {
        // The personal clip sits under the home kit's goals folder, named from the scorer's
        // surname and then first name.
        val personal = "home-kit/goals/LeeAnn.mp4"
        MatchdayTestData.install(context, listOf(MatchdayTestData.GOAL_VIDEO, personal))
        val index = ImportedAssetIndexRepository(context).loadIndex()
        val answers = MatchdayWorkflowAnswers().withPlayerAnswer(goal.questions[0], "Ann Lee (C)")
        fun path(source: PlaybackSource) = when (source) {
            is PlaybackSource.Ready -> "ready " + source.zipRelativePath
            is PlaybackSource.Missing -> "missing " + source.zipRelativePath
            is PlaybackSource.Unresolved -> "unresolved " + source.reason
        }

        // The captain suffix on the answer does not stop the personal clip from matching.
        assertEquals("ready $personal", path(MatchdayVideoResolver.resolve(goal, MatchdayKit.HOME, index, answers, match)))
        // With no scorer given, the kit's event video is used.
        assertEquals("ready ${MatchdayTestData.GOAL_VIDEO}", path(MatchdayVideoResolver.resolve(goal, MatchdayKit.HOME, index, MatchdayWorkflowAnswers(), match)))
        // A blank file name falls back to a name built from the action id, which is missing from
        // the index.
        assertEquals("missing home-kit/events/GoalAway.mp4",
            path(MatchdayVideoResolver.resolve(goal.copy(id = "goalAway", videoFilename = ""), MatchdayKit.HOME, index, answers, match)))
        // The away kit has no goal video installed.
        assertEquals("missing away-kit/events/GoalHome.mp4",
            path(MatchdayVideoResolver.resolve(goal, MatchdayKit.AWAY, index, answers, match)))
        // A whitespace-only file name is Unresolved with a reason, and here resolve is called
        // without answers or a match.
        assertEquals("unresolved Video filename is not configured.",
            path(MatchdayVideoResolver.resolve(config.actions[1].copy(videoFilename = " "), MatchdayKit.HOME, index)))

        // An index entry whose media row is gone is caught before sharing.
        val session = MatchdayWorkflowEngine.createSession(goal, match.matchId)
        // Relabels every index entry as the away-kit goal video, so the index claims a file that
        // no media row backs.
        val stale = index!!.copy(assets = index.assets.map { it.copy(relativePath = "away-kit/events/GoalHome.mp4") })
        val preview = MatchdayWorkflowPreviewBuilder.validatePlayback(context,
            MatchdayWorkflowPreviewBuilder.build(session, match, MatchdayKit.AWAY, stale, 1, 0), MatchdayKit.AWAY) as MatchdayWorkflowPreview.Ready
        // Validation clears the Uri and reports the error, instead of leaving a Uri that cannot be
        // opened.
        assertNull(preview.video.contentUri)
        assertEquals("GoalHome.mp4 could not be opened from the Away kit folder.", preview.video.errorMessage)
    }

    @Test
    fun shareIsRefusedForChangedUpdatesAndAnEventSettlesOnce() {
        MatchdayTestData.install(context)
        val teamline = MatchdayTeamlineRepository(context).loadForMatch(match.matchId)
        // The shared store is synced to this match and teamline before any goal is recorded.
        val store = MatchdayMatchStateStore.shared(context).apply { syncForMatch(match.matchId, teamline) }
        // The session carries the teamline fingerprint and a scorer, and its goal transaction is
        // synced into the store.
        val session = MatchdayWorkflowEngine.syncGoalScoreTransaction(
            MatchdayWorkflowEngine.createSession(goal, match.matchId, MatchdayTeamlineFingerprint.of(teamline))
                .withAnswers(MatchdayWorkflowAnswers().withPlayerAnswer(goal.questions[0], "John Home9")),
            store,
        )
        // Built with a 1-0 score and then checked for a playable video.
        val preview = MatchdayWorkflowPreviewBuilder.validatePlayback(context, MatchdayWorkflowPreviewBuilder.build(
            session, match, MatchdayKit.HOME, ImportedAssetIndexRepository(context).loadIndex(), 1, 0), MatchdayKit.HOME)
        val presentation = MatchdayWorkflowPreviewBuilder.toResolvedPresentation(session, match, preview as MatchdayWorkflowPreview.Ready)
        val service = MatchdayShareService(context)

        // With everything consistent there is no refusal message.
        assertNull(service.validateForShare(session, match.matchId, teamline, presentation))
        // Clearing one home slot changes the teamline, so the update is cancelled.
        assertEquals("Teamline changed. This update was cancelled.", service.validateForShare(
            session, match.matchId, MatchTeamlineEditor.clearSlot(teamline, TeamlineSide.HOME, 9), presentation))
        // A transaction id other than the session's is refused.
        assertEquals("This update is no longer valid.",
            service.validateForShare(session, match.matchId, teamline, presentation.copy(transactionId = "old")))
        // A missing video Uri is refused, and the message names the path under Movies.
        assertEquals("Video could not be prepared for sharing (Movies/Match Day/home-kit/events/GoalHome.mp4).",
            service.validateForShare(session, match.matchId, teamline, presentation.copy(videoContentUri = null)))

        val id = session.transaction.id
        val done = MatchdayEventCompletion.completeCurrentEvent(id, session, match.matchId, teamline, store) as MatchdayEventCompletion.Result.Success
        // Completing the same transaction id again is Ignored, so the goal is counted once.
        assertTrue(MatchdayEventCompletion.completeCurrentEvent(id, session, match.matchId, teamline, store) is MatchdayEventCompletion.Result.Ignored)
        MatchdayEventCompletion.cancelEvent(done.session, store)
        // Cancelling after completion leaves the settled score at 1-0.
        assertEquals(MatchdayScoreState(1, 0), store.currentScore())
    }

    @Test
    fun packageVideosAtAKitsTopLevelInstallUnderItsEvents() {
        // A video directly under a kit folder moves into its events folder, and the leading slash
        // is dropped.
        assertEquals("home-kit/events/GoalHome.mp4", MatchdayPackageAssetPathNormalizer.canonicalInstallPath("/home-kit/GoalHome.mp4"))
        // Backslashes become slashes, and the extension's case is kept.
        assertEquals("away-kit/events/Sub.MP4", MatchdayPackageAssetPathNormalizer.canonicalInstallPath("away-kit\\Sub.MP4"))
        // Non-video files stay where they are.
        assertEquals("home-kit/badge.png", MatchdayPackageAssetPathNormalizer.canonicalInstallPath("home-kit/badge.png"))
        // Folders other than the kits are left as given.
        assertEquals("other/GoalHome.mp4", MatchdayPackageAssetPathNormalizer.canonicalInstallPath("other/GoalHome.mp4"))
        // Videos already in a kit subfolder are not moved.
        assertEquals("home-kit/goals/A.mp4", MatchdayPackageAssetPathNormalizer.canonicalInstallPath("home-kit/goals/A.mp4"))
    }
}
