/*
 * Builds the token-to-text map that workflow templates are filled from. The from factory seeds
 * fixed match tokens with fallback wording, then walks the action's supported questions,
 * registering one token per team, player, single-choice or substitution question and filling it
 * only when answered. After that it adds eventTeam and opponent tokens without overwriting values
 * a question already set. supportedTokens lists every token the action can fill, while
 * replacements hold only those with a value now, so a known but unanswered token is told apart
 * from an unknown one.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction

data class MatchdayPlaceholderContext(
    val replacements: Map<String, String>,
    val supportedTokens: Set<String>,
) {
    /**
     * Returns null for a token that is supported but still has no value.
     */
    fun valueForToken(token: String): String? = replacements[token]

    /**
     * Adds or overwrites one value and marks its token supported, returning a new context built
     * from new collections, so the receiver is left unchanged.
     */
    fun withReplacement(token: String, value: String): MatchdayPlaceholderContext {
        return copy(
            replacements = replacements + (token to value),
            supportedTokens = supportedTokens + token,
        )
    }

    companion object {
        private const val VENUE_FALLBACK = "the ground"

        fun from(
            action: MatchdayAction,
            match: Match,
            answers: MatchdayWorkflowAnswers,
            homeScore: Int = 0,
            awayScore: Int = 0,
        ): MatchdayPlaceholderContext {
            val replacements = linkedMapOf<String, String>()
            val supported = linkedSetOf<String>()

            // Blank names become generic wording, so these base tokens are never empty; for
            // example a home team of "  " trims to empty and becomes "the home team".
            val homeTeam = match.homeTeam.trim().ifEmpty { "the home team" }
            val awayTeam = match.awayTeam.trim().ifEmpty { "the away team" }
            val venue = match.venue.trim().ifEmpty { VENUE_FALLBACK }

            replacements["homeTeam"] = homeTeam
            replacements["awayTeam"] = awayTeam
            replacements["venue"] = venue
            // Scores default to 0, so a context built without scores renders homeScore and
            // awayScore as "0".
            replacements["homeScore"] = homeScore.toString()
            replacements["awayScore"] = awayScore.toString()
            replacements["scoreline"] = MatchdayScorelineFormatter.format(match, homeScore, awayScore)
            supported += setOf("homeTeam", "awayTeam", "venue", "homeScore", "awayScore", "scoreline")

            MatchdayWorkflowQuestionSupport.supportedQuestions(action).forEach { question ->
                when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
                    MatchdayWorkflowQuestionType.TEAM_CHOICE -> {
                        // A question without a usable token contributes nothing; return@forEach
                        // skips only this question, not the remaining ones.
                        val token = question.teamToken?.trim().orEmpty()
                        if (token.isEmpty()) return@forEach
                        supported += token
                        // An unanswered question still registers its token as supported but leaves
                        // it without a value, which later makes any template using it
                        // unresolvable.
                        answers.teamAnswer(question.id)?.let { selection ->
                            replacements[token] = selection.displayName
                        }
                    }

                    MatchdayWorkflowQuestionType.PLAYER_CHOICE -> {
                        val token = question.placeholderToken?.trim().orEmpty()
                        if (token.isEmpty()) return@forEach
                        supported += token
                        // A blank player answer is treated the same as no answer.
                        val playerName = answers.playerAnswer(question.id)?.trim().orEmpty()
                        if (playerName.isNotEmpty()) {
                            replacements[token] = playerName
                        }
                    }

                    MatchdayWorkflowQuestionType.SINGLE_CHOICE -> {
                        val token = question.placeholderToken?.trim().orEmpty()
                        if (token.isEmpty()) return@forEach
                        supported += token
                        answers.choiceAnswer(question.id)?.let { selection ->
                            replacements[token] = selection.outputPhrase
                        }
                    }

                    // Substitution questions always register substitutionTitle plus a detail token
                    // that defaults to substitutionDetail when placeholderToken is blank; with an
                    // answer, a blank token therefore stores the fragment text under
                    // substitutionDetail.
                    MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION -> {
                        val detailToken = question.placeholderToken?.trim().orEmpty()
                        supported += detailToken.ifEmpty { "substitutionDetail" }
                        supported += "substitutionTitle"
                        answers.substitutionAnswer(question.id)?.let { selection ->
                            replacements[detailToken.ifEmpty { "substitutionDetail" }] =
                                selection.fragmentText
                            replacements["substitutionTitle"] =
                                MatchdaySubstitutionTextFormatter.title(selection.substitutionCount)
                        }
                    }

                    else -> Unit
                }
            }

            // These run after the question loop so that a value a question already stored under
            // eventTeam or the opponent keys is kept rather than replaced.
            injectGoalEventTeam(action, match, answers, replacements, supported)
            injectOpponentTeamPlaceholders(match, answers, replacements, supported)

            return MatchdayPlaceholderContext(
                replacements = replacements,
                supportedTokens = supported,
            )
        }

        private fun injectOpponentTeamPlaceholders(
            match: Match,
            answers: MatchdayWorkflowAnswers,
            replacements: MutableMap<String, String>,
            supported: MutableSet<String>,
        ) {
            // Takes the side of the first Team answer in the answers' iteration order; with no
            // team answer at all, neither opponent token is registered.
            val teamSide = answers.values.values
                .filterIsInstance<MatchdayWorkflowAnswerValue.Team>()
                .map { it.selection.side }
                .firstOrNull()
                ?: return

            val opponentName = MatchdayTeamChoiceLabels.displayName(
                MatchdayPlayerChoiceSideResolver.oppositeSide(teamSide),
                match,
            )

            // Both tokens are registered even when values already exist, and only missing values
            // are filled.
            supported += "opponentTeam"
            supported += "opponentTeamPossessive"
            if (!replacements.containsKey("opponentTeam")) {
                replacements["opponentTeam"] = opponentName
            }
            if (!replacements.containsKey("opponentTeamPossessive")) {
                replacements["opponentTeamPossessive"] = possessiveForm(opponentName)
            }
        }

        /**
         * A trimmed name ending in s, in either case, gets only an apostrophe: "Rovers" gives
         * "Rovers'", "United" gives "United's", and an empty name stays empty.
         */
        private fun possessiveForm(name: String): String {
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return trimmed
            return if (trimmed.endsWith("s", ignoreCase = true)) "$trimmed'" else "$trimmed's"
        }

        private fun injectGoalEventTeam(
            action: MatchdayAction,
            match: Match,
            answers: MatchdayWorkflowAnswers,
            replacements: MutableMap<String, String>,
            supported: MutableSet<String>,
        ) {
            // When no side can be resolved, eventTeam is neither supported nor filled, so
            // templates using it are dropped.
            if (replacements.containsKey("eventTeam")) return
            val teamSide = MatchdayPlayerChoiceSideResolver.resolveEventTeamSide(action, answers) ?: return
            supported += "eventTeam"
            replacements["eventTeam"] = MatchdayTeamChoiceLabels.displayName(teamSide, match)
        }
    }
}
