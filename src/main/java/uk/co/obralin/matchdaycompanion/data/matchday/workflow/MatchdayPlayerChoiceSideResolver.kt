/*
 * Works out whether a player-choice question concerns the home or away team. resolveSide first
 * looks at the question's source keyword: fixed keywords give a side directly, and opponent
 * keywords flip the event side. Any other source is taken as the id or team token of an earlier
 * team-choice question, with the event side as the fallback. The event side comes from the action
 * id, then from its score effect, then from the answered team-choice questions in supported order.
 * The object holds no state, so its result depends only on the answers recorded so far.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/**
 * Resolves the [MatchdayTeamSide] for player-choice questions using prior workflow answers.
 */
object MatchdayPlayerChoiceSideResolver {

    fun oppositeSide(side: MatchdayTeamSide): MatchdayTeamSide = when (side) {
        MatchdayTeamSide.HOME -> MatchdayTeamSide.AWAY
        MatchdayTeamSide.AWAY -> MatchdayTeamSide.HOME
    }

    fun oppositeSide(side: TeamlineSide): TeamlineSide = when (side) {
        TeamlineSide.HOME -> TeamlineSide.AWAY
        TeamlineSide.AWAY -> TeamlineSide.HOME
    }

    fun resolveSide(
        question: MatchdayQuestion,
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayTeamSide? {
        // Only the keyword match is case-insensitive; the trimmed source keeps its case when
        // passed as a reference, so ids and tokens must match exactly.
        val source = question.source?.trim().orEmpty()
        return when (source.lowercase()) {
            "hometeamline", "hometeam" -> MatchdayTeamSide.HOME
            "awayteamline", "awayteam" -> MatchdayTeamSide.AWAY
            "oppositeteam", "opponentteam", "oppositeeventteam" -> resolveOpponentTeamSide(action, answers)
            "eventteam" -> resolveEventTeamSide(action, answers)
            else -> {
                // For example, a source "scoringTeam" naming a team-choice question answered AWAY
                // gives AWAY; an unmatched or unanswered reference falls back to the event side,
                // which may itself be null.
                val fromPriorQuestion = resolveFromPriorTeamChoice(source, action, answers)
                fromPriorQuestion ?: resolveEventTeamSide(action, answers)
            }
        }
    }

    fun resolveEventTeamSide(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayTeamSide? {
        // The action id wins over the score effect, so "goalHome" yields HOME whatever scoreEffect
        // says.
        when (action.id) {
            "goalHome" -> return MatchdayTeamSide.HOME
            "goalAway" -> return MatchdayTeamSide.AWAY
        }
        when (action.scoreEffect?.trim()?.lowercase()) {
            "incrementhome" -> return MatchdayTeamSide.HOME
            "incrementaway" -> return MatchdayTeamSide.AWAY
        }
        return firstEventTeamSide(answers, action)
    }

    /**
     * When the event side is unknown this stays null rather than guessing a side.
     */
    fun resolveOpponentTeamSide(
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayTeamSide? = resolveEventTeamSide(action, answers)?.let(::oppositeSide)

    fun teamDisplayName(side: MatchdayTeamSide, match: Match): String =
        MatchdayTeamChoiceLabels.displayName(side, match)

    private fun resolveFromPriorTeamChoice(
        reference: String,
        action: MatchdayAction,
        answers: MatchdayWorkflowAnswers,
    ): MatchdayTeamSide? {
        // A blank source resolves nothing here, so resolveSide falls back to the event side.
        if (reference.isBlank()) return null
        val teamQuestions = MatchdayWorkflowQuestionSupport.supportedQuestions(action).filter {
            MatchdayWorkflowQuestionSupport.resolveType(it) == MatchdayWorkflowQuestionType.TEAM_CHOICE
        }
        // A match by id returns even when unanswered (null), so a teamToken match is never tried
        // for that reference.
        teamQuestions.firstOrNull { it.id == reference }?.let { question ->
            return answers.teamAnswer(question.id)?.side
        }
        teamQuestions.firstOrNull { it.teamToken == reference }?.let { question ->
            return answers.teamAnswer(question.id)?.side
        }
        return null
    }

    private fun firstEventTeamSide(
        answers: MatchdayWorkflowAnswers,
        action: MatchdayAction,
    ): MatchdayTeamSide? {
        MatchdayWorkflowQuestionSupport.supportedQuestions(action).forEach { question ->
            if (MatchdayWorkflowQuestionSupport.resolveType(question) != MatchdayWorkflowQuestionType.TEAM_CHOICE) return@forEach
            // The first pass prefers questions tokened "eventTeam" or whose id contains "Team" in
            // any case; the second pass accepts the first answered team-choice question in
            // supported order.
            if (question.teamToken == "eventTeam" || question.id.contains("Team", ignoreCase = true)) {
                answers.teamAnswer(question.id)?.side?.let { return it }
            }
        }
        MatchdayWorkflowQuestionSupport.supportedQuestions(action).forEach { question ->
            if (MatchdayWorkflowQuestionSupport.resolveType(question) != MatchdayWorkflowQuestionType.TEAM_CHOICE) return@forEach
            answers.teamAnswer(question.id)?.side?.let { return it }
        }
        return null
    }
}
