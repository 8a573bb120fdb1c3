/*
 * Decides which video inside the imported ZIP a goal action should play, and records every input
 * to that choice in a Plan. plan() first builds the generic event path for the selected kit folder
 * and checks it against the asset index. It then works out the scoring side, the scoring team from
 * the match, and the player named in the action's player-choice answer. Every early return falls
 * back to the generic path. Only a named scorer whose team passes MatchdayClubIdentity.isObraLin,
 * and whose sanitised filename is indexed exactly or by one case-insensitive match, gets a
 * personalised path. Every returned plan is logged.
 */
package uk.co.obralin.matchdaycompanion.data.matchday

import android.util.Log
import uk.co.obralin.matchdaycompanion.data.AssetMediaType
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayAssetPaths
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowAnswers
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionSupport
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionType

/**
 * Plans which ZIP video path to use when a goal action plays on-device video.
 *
 * Priority for Carluke goalscorers: the personalised video in the selected kit folder's goals directory
 * (see [MatchdayPlayerVideoFilenameSanitizer]), matched exactly or, failing that, by a single
 * case-insensitive filename match.
 *
 * Fallback: the generic event video in the selected kit folder's events directory.
 */
object MatchdayGoalVideoResolver {
    /**
     * Both debug log helpers use this one tag, so filtering logcat on it shows the
     * case-insensitive match note next to the full plan dump.
     */
    private const val LOG_TAG = "CRFCGoalVideo"

    /**
     * relativePath and filename are what to play. The remaining fields record the inputs and
     * checks behind that choice so logPlan can print them. isPersonalised is true only for
     * goals-folder paths, where assetCategory is goals; in every other plan it is events.
     */
    data class Plan(
        val relativePath: String,
        val filename: String,
        val isPersonalised: Boolean,
        val selectionReason: String,
        val goalActionLabel: String,
        val selectedPlayer: String?,
        val selectedPlayerTeam: String?,
        val isCarlukePlayer: Boolean,
        val todaysKit: MatchdayKit,
        val selectedKitFolder: String,
        val assetCategory: String,
        val generatedPlayerFilename: String?,
        val personalisedRelativePath: String?,
        val personalisedCaseInsensitiveMatchedFilename: String?,
        val personalisedExists: Boolean,
        val genericRelativePath: String,
        val genericExists: Boolean,
    )

    /**
     * Besides the two built-in ids, any other action counts only when its video resolution carries
     * a carlukePlayerGoal entry.
     */
    fun isGoalAction(action: MatchdayAction): Boolean =
        action.id == "goalHome" ||
            action.id == "goalAway" ||
            action.videoResolution?.carlukePlayerGoal != null

    /**
     * Nothing here touches storage: existence is judged only from assetIndex. A null index makes
     * every candidate missing, so the plan falls back to generic with genericExists false. The
     * generic path is worked out first so every branch can report it.
     */
    fun plan(
        action: MatchdayAction,
        match: Match?,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
        answers: MatchdayWorkflowAnswers,
    ): Plan {
        val kitFolder = selectedKit.folderName
        val genericFilename = genericFilename(action)
        val genericPath = genericMatchEventRelativePath(kitFolder, genericFilename)
        val genericExists = videoExists(genericPath, assetIndex)
        val label = goalActionLabel(action)
        val scoringSide = scoringSide(action)
        // A null match or an unknown side leaves the team name null. That null name still reaches
        // the isObraLin check below when a player is selected.
        val scoringTeamName =
            when {
                match == null -> null
                scoringSide == MatchdayTeamSide.HOME -> match.homeTeam
                scoringSide == MatchdayTeamSide.AWAY -> match.awayTeam
                else -> null
            }
        val selectedPlayer = selectedPlayerName(action, answers)

        // A missing match changes only the reason text; the result is generic either way. For
        // example, a blank answer with a null match gives the reason about missing team lines.
        if (selectedPlayer.isNullOrBlank()) {
            return buildGenericPlan(
                genericPath,
                genericFilename,
                if (match == null) {
                    "no team lines — generic goal video"
                } else {
                    "no player selected — generic goal video"
                },
                label,
                selectedPlayer,
                scoringTeamName,
                false,
                selectedKit,
                kitFolder,
                genericRelativePath = genericPath,
                genericExists = genericExists,
            ).also { logPlan(it) }
        }

        // This tests the team of the scoring side, not a team stored with the player. So a
        // selected player on a goal credited to the other side is treated as opposition.
        if (!MatchdayClubIdentity.isObraLin(scoringTeamName)) {
            return buildGenericPlan(
                genericPath,
                genericFilename,
                "opposition player — generic goal video",
                label,
                selectedPlayer,
                scoringTeamName,
                false,
                selectedKit,
                kitFolder,
                genericRelativePath = genericPath,
                genericExists = genericExists,
            ).also { logPlan(it) }
        }

        // If sanitising leaves nothing, there is no name to look up. The scorer is still flagged
        // as a club player, but the generic video plays and no personalised path is recorded.
        val playerFileBase = MatchdayPlayerVideoFilenameSanitizer.sanitizedFilename(selectedPlayer)
        if (playerFileBase.isEmpty()) {
            return buildGenericPlan(
                genericPath,
                genericFilename,
                "personalised Carluke player video missing — generic fallback",
                label,
                selectedPlayer,
                scoringTeamName,
                true,
                selectedKit,
                kitFolder,
                generatedPlayerFilename = null,
                personalisedRelativePath = null,
                genericRelativePath = genericPath,
                genericExists = genericExists,
            ).also { logPlan(it) }
        }

        val personalisedPath = personalisedGoalRelativePath(kitFolder, playerFileBase)
        // The exact lookup runs first. The case-insensitive scan runs only when it misses, so an
        // exact hit always wins and caseInsensitiveFilename stays null.
        val exactPersonalisedExists = videoExists(personalisedPath, assetIndex)
        val caseInsensitiveFilename =
            if (!exactPersonalisedExists) {
                findCaseInsensitivePersonalisedFilename(
                    expectedFilename = playerFileBase,
                    selectedKitFolder = kitFolder,
                    assetIndex = assetIndex,
                )
            } else {
                null
            }
        val caseInsensitivePath = caseInsensitiveFilename?.let { fn ->
            personalisedGoalRelativePath(kitFolder, fn)
        }
        // When the exact name misses but one indexed file differs only in letter case, the path is
        // rebuilt from that file's own spelling and becomes the path to play.
        val resolvedPersonalisedPath = caseInsensitivePath ?: personalisedPath
        val personalisedReadable = exactPersonalisedExists || caseInsensitivePath != null
        // The note is logged only when the fallback scan supplied the filename.
        if (caseInsensitivePath != null && caseInsensitiveFilename != null) {
            logCaseInsensitiveMatch(playerFileBase, caseInsensitiveFilename)
        }

        // filename carries the indexed spelling after a case-insensitive hit, while
        // generatedPlayerFilename keeps the sanitised name, so the log shows both.
        if (personalisedReadable) {
            return Plan(
                relativePath = resolvedPersonalisedPath,
                filename = caseInsensitiveFilename ?: playerFileBase,
                isPersonalised = true,
                selectionReason =
                    if (caseInsensitivePath != null) {
                        "personalised Carluke player video found (case-insensitive filename match)"
                    } else {
                        "personalised Carluke player video found"
                    },
                goalActionLabel = label,
                selectedPlayer = selectedPlayer,
                selectedPlayerTeam = scoringTeamName,
                isCarlukePlayer = true,
                todaysKit = selectedKit,
                selectedKitFolder = kitFolder,
                assetCategory = "goals",
                generatedPlayerFilename = playerFileBase,
                personalisedRelativePath = resolvedPersonalisedPath,
                personalisedCaseInsensitiveMatchedFilename = caseInsensitiveFilename,
                personalisedExists = true,
                genericRelativePath = genericPath,
                genericExists = genericExists,
            ).also { logPlan(it) }
        }

        // Reached when neither lookup finds the sanitised file. The exact personalised path is
        // still stored so the log shows what was tried.
        return buildGenericPlan(
            genericPath,
            genericFilename,
            "personalised Carluke player video missing — generic fallback",
            label,
            selectedPlayer,
            scoringTeamName,
            true,
            selectedKit,
            kitFolder,
            generatedPlayerFilename = playerFileBase,
            personalisedRelativePath = personalisedPath,
            genericRelativePath = genericPath,
            genericExists = genericExists,
        ).also { logPlan(it) }
    }

    /**
     * The exact lookup, and rebuilding a path from a case-insensitive hit, both go through this
     * one helper.
     */
    fun personalisedGoalRelativePath(
        kitFolder: String,
        filename: String,
    ): String =
        MatchdayAssetPaths.personalisedGoalVideoPath(kitFolder, filename)

    fun genericMatchEventRelativePath(
        kitFolder: String,
        filename: String,
    ): String =
        MatchdayAssetPaths.eventVideoPath(kitFolder, filename)

    /**
     * A configured videoFilename wins once trimmed. When it is blank, only goalAway gets
     * GoalAway.mp4; every other id, including non-goal ids, gets GoalHome.mp4.
     */
    fun genericFilename(action: MatchdayAction): String {
        val configured = action.videoFilename.trim()
        if (configured.isNotEmpty()) {
            return configured
        }
        return if (action.id == "goalAway") {
            "GoalAway.mp4"
        } else {
            "GoalHome.mp4"
        }
    }

    /**
     * The built-in ids decide first. Otherwise an Away label is inferred from the generic filename
     * compared case-insensitively, so a configured "goalaway.MP4" also reads Away; anything else
     * is Home.
     */
    private fun goalActionLabel(action: MatchdayAction): String =
        when {
            action.id == "goalAway" -> "Away"
            action.id == "goalHome" -> "Home"
            genericFilename(action).equals("GoalAway.mp4", ignoreCase = true) -> "Away"
            else -> "Home"
        }

    /**
     * Unlike the label, the side can be null. An action with neither built-in id nor an
     * incrementHome or incrementAway scoreEffect has no side, which leaves the scoring team null.
     */
    private fun scoringSide(action: MatchdayAction): MatchdayTeamSide? =
        when {
            action.id == "goalHome" -> MatchdayTeamSide.HOME
            action.id == "goalAway" -> MatchdayTeamSide.AWAY
            action.scoreEffect.equals("incrementHome", ignoreCase = true) ->
                MatchdayTeamSide.HOME
            action.scoreEffect.equals("incrementAway", ignoreCase = true) ->
                MatchdayTeamSide.AWAY
            else -> null
        }

    private fun selectedPlayerName(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): String? {
        // Only the first question whose resolved type is PLAYER_CHOICE is read, and without one
        // there is no player. The answer is trimmed, and a blank answer becomes null.
        val playerQuestion =
            action.questions.firstOrNull { question ->
                MatchdayWorkflowQuestionSupport.resolveType(question) == MatchdayWorkflowQuestionType.PLAYER_CHOICE
            }
                ?: return null
        return answers.playerAnswer(playerQuestion.id)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * An asset counts only if it is a video at exactly this path (case-sensitive comparison) with
     * a non-blank content URI. A null index or a null asset list gives false.
     */
    private fun videoExists(
        zipRelativePath: String,
        assetIndex: ImportedAssetIndex?,
    ): Boolean =
        assetIndex?.assets?.any { asset ->
            asset.mediaType == AssetMediaType.VIDEO &&
                asset.relativePath == zipRelativePath &&
                !asset.contentUri.isNullOrBlank()
        } == true

    /**
     * Every fallback branch builds its plan here, so the path to play is the generic one and the
     * category is events. Personalised fields stay absent or false unless the caller passes what
     * it checked.
     */
    private fun buildGenericPlan(
        genericPath: String,
        genericFilename: String,
        selectionReason: String,
        goalActionLabel: String,
        selectedPlayer: String?,
        scoringTeamName: String?,
        isCarlukePlayer: Boolean,
        selectedKit: MatchdayKit,
        kitFolder: String,
        generatedPlayerFilename: String? = null,
        personalisedRelativePath: String? = null,
        personalisedCaseInsensitiveMatchedFilename: String? = null,
        personalisedExists: Boolean = false,
        genericRelativePath: String,
        genericExists: Boolean,
    ): Plan =
        Plan(
            relativePath = genericPath,
            filename = genericFilename,
            isPersonalised = false,
            selectionReason = selectionReason,
            goalActionLabel = goalActionLabel,
            selectedPlayer = selectedPlayer,
            selectedPlayerTeam = scoringTeamName,
            isCarlukePlayer = isCarlukePlayer,
            todaysKit = selectedKit,
            selectedKitFolder = kitFolder,
            assetCategory = "events",
            generatedPlayerFilename = generatedPlayerFilename,
            personalisedRelativePath = personalisedRelativePath,
            personalisedCaseInsensitiveMatchedFilename = personalisedCaseInsensitiveMatchedFilename,
            personalisedExists = personalisedExists,
            genericRelativePath = genericRelativePath,
            genericExists = genericExists,
        )

    private fun findCaseInsensitivePersonalisedFilename(
        expectedFilename: String,
        selectedKitFolder: String,
        assetIndex: ImportedAssetIndex?,
    ): String? {
        if (assetIndex == null) return null
        // Candidates are limited to video files whose path starts with the selected kit's goals
        // folder. Only the part after the last slash is compared with the expected name.
        val goalsPrefix = "$selectedKitFolder/goals/"
        // distinct runs before the name filter, so one spelling indexed at several paths counts
        // once. Two spellings such as A.mp4 and a.mp4 give two matches, and no file is chosen.
        val matches =
            assetIndex.assets
                .asSequence()
                .filter { asset ->
                    asset.mediaType == AssetMediaType.VIDEO &&
                        asset.relativePath.startsWith(goalsPrefix) &&
                        !asset.contentUri.isNullOrBlank()
                }
                .map { asset -> asset.relativePath.substringAfterLast('/') }
                .distinct()
                .filter { it.equals(expectedFilename, ignoreCase = true) }
                .toList()
        // Only an unambiguous single match is accepted.
        return if (matches.size == 1) matches.first() else null
    }

    private fun logCaseInsensitiveMatch(expectedFilename: String, matchedFilename: String) {
        // This is a multi-line debug entry pairing the expected name with the indexed spelling
        // that was accepted instead.
        Log.d(
            LOG_TAG,
            buildString {
                append("Expected:\n")
                append(expectedFilename)
                append("\n\n")
                append("Matched:\n")
                append(matchedFilename)
                append("\n\n")
                append("Reason:\n")
                append("Case-insensitive filename match")
            },
        )
    }

    private fun logPlan(plan: Plan) {
        // Every Plan field is printed, with placeholders standing in for null values. trimEnd
        // drops the trailing newline left by the last appendLine.
        val line =
            buildString {
                appendLine("[MATCHDAY GOAL VIDEO RESOLVE]")
                appendLine("Today's Kit: ${plan.todaysKit.displayName}")
                appendLine("Selected kit folder: ${plan.selectedKitFolder}")
                appendLine("Asset category: ${plan.assetCategory}")
                appendLine("Goal action: ${plan.goalActionLabel}")
                appendLine("Selected player: ${plan.selectedPlayer ?: "(none)"}")
                appendLine("Selected player team: ${plan.selectedPlayerTeam ?: "(none)"}")
                appendLine("Is Carluke Rovers player: ${plan.isCarlukePlayer}")
                appendLine("Generated player filename: ${plan.generatedPlayerFilename ?: "(n/a)"}")
                appendLine("Personalised candidate path: ${plan.personalisedRelativePath ?: "(n/a)"}")
                appendLine(
                    "Personalised case-insensitive filename: ${plan.personalisedCaseInsensitiveMatchedFilename ?: "(none)"}"
                )
                appendLine("Personalised candidate readable: ${plan.personalisedExists}")
                appendLine("Generic event path: ${plan.genericRelativePath}")
                appendLine("Generic event readable: ${plan.genericExists}")
                appendLine("Final selected path: ${plan.relativePath}")
                appendLine("Selection reason: ${plan.selectionReason}")
            }.trimEnd()
        Log.d(LOG_TAG, line)
    }
}
