/*
 * Runs a teamline PDF import through one observable UI state. The caller starts selection and
 * hands over the picked URI and active match. The holder then loads that match's stored teamline,
 * extracts the PDF, parses it off the main thread and publishes a Reviewing state. applyReviewed
 * saves the parsed result only while Reviewing is still current, then reports per-side counts or a
 * failure. A companion helper compares parsed team names with the fixture to flag sides that look
 * reversed.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionOutcome
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntake
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeamlineDocument
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.PlayerNameOverrideResolver
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlineParseError
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.TeamlinePdfParser

/**
 * Orchestrates PDF intake → extraction → parsing → user review/apply for Matchday teamlines.
 */
class TeamlineImportStateHolder(
    private val intakeService: TeamlinePdfIntake,
    private val repository: MatchdayTeamlineRepository,
    private val nameOverrides: PlayerNameOverrideResolver = PlayerNameOverrideResolver.IDENTITY,
) {
    /**
     * Only this class writes the flow; callers observe it through the read-only state below.
     */
    private val _state = MutableStateFlow<TeamlineImportUiState>(TeamlineImportUiState.Idle)
    val state: StateFlow<TeamlineImportUiState> = _state.asStateFlow()

    fun beginSelecting() {
        _state.value = TeamlineImportUiState.Selecting
    }

    fun onPickerCancelled() {
        _state.value = TeamlineImportUiState.Idle
    }

    suspend fun onUriSelected(uri: Uri, match: Match?) {
        // A missing or blank match id fails with canRetry false, because retrying the same pick
        // cannot succeed without a match.
        if (match == null || match.matchId.isBlank()) {
            _state.value = TeamlineImportUiState.Failure(
                message = "Select an active match before importing teamlines.",
                technicalReason = "no active match",
                canRetry = false,
            )
            return
        }

        // The teamline is loaded before current() is read, so hadExisting reflects this match. It
        // is captured before extraction so the review can say the import replaces existing
        // players.
        repository.loadForMatch(match.matchId)
        val hadExisting = repository.current().hasAnyPlayers()

        _state.value = TeamlineImportUiState.Extracting
        when (val outcome = intakeService.extractFromUri(uri)) {
            is PdfExtractionOutcome.Failure -> {
                _state.value = TeamlineImportUiState.Failure(
                    message = outcome.error.userMessage,
                    technicalReason = outcome.error.debugDetail,
                    canRetry = true,
                )
            }
            is PdfExtractionOutcome.Success -> {
                _state.value = TeamlineImportUiState.Parsing
                // Parsing runs on the Default dispatcher so the CPU-bound work stays off the
                // caller's thread.
                val parsed = withContext(Dispatchers.Default) {
                    TeamlinePdfParser.parse(outcome.document, nameOverrides)
                }
                // A failure that is not a TeamlineParseError still yields a message: a generic one
                // for the user, with the throwable's own message as the technical reason.
                parsed.fold(
                    onSuccess = { result ->
                        _state.value = TeamlineImportUiState.Reviewing(
                            result = result,
                            replacesExisting = hadExisting,
                            fixtureMismatchWarning = fixtureMismatchWarning(match, result),
                        )
                    },
                    onFailure = { error ->
                        val parseError = error as? TeamlineParseError
                        _state.value = TeamlineImportUiState.Failure(
                            message = parseError?.userMessage
                                ?: "Couldn\u2019t parse the teamline PDF.",
                            technicalReason = parseError?.debugDetail ?: error.message,
                            canRetry = true,
                        )
                    },
                )
            }
        }
    }

    fun cancelReview() {
        _state.value = TeamlineImportUiState.Idle
    }

    suspend fun applyReviewed(matchId: String) {
        // The call returns silently unless the state is Reviewing. Once it moves to Applying, a
        // repeated call in the same review does nothing.
        val reviewing = _state.value as? TeamlineImportUiState.Reviewing ?: return
        if (matchId.isBlank()) {
            _state.value = TeamlineImportUiState.Failure(
                message = "Select an active match before importing teamlines.",
                technicalReason = "no active match",
                canRetry = false,
            )
            return
        }
        _state.value = TeamlineImportUiState.Applying
        // The repository write runs on the IO dispatcher.
        val saved = withContext(Dispatchers.IO) {
            repository.applyParsedTeamline(matchId, reviewing.result)
        }
        // The counts cover only populated starter and substitute slots per side. On failure, the
        // exact message "No active match" is turned into the user prompt. Any other non-blank
        // message is shown as is, and a null or blank one falls back to a generic text.
        saved.fold(
            onSuccess = { teamline ->
                _state.value = TeamlineImportUiState.Applied(
                    homeStarters = teamline.populatedStarters(TeamlineSide.HOME).size,
                    homeSubs = teamline.populatedSubstitutes(TeamlineSide.HOME).size,
                    awayStarters = teamline.populatedStarters(TeamlineSide.AWAY).size,
                    awaySubs = teamline.populatedSubstitutes(TeamlineSide.AWAY).size,
                )
            },
            onFailure = { error ->
                _state.value = TeamlineImportUiState.Failure(
                    message = when (error.message) {
                        "No active match" -> "Select an active match before importing teamlines."
                        else -> error.message?.takeIf { it.isNotBlank() }
                            ?: "Couldn\u2019t save the imported teamlines."
                    },
                    technicalReason = error.message,
                    canRetry = true,
                )
            },
        )
    }

    fun acknowledgeApplied() {
        _state.value = TeamlineImportUiState.Idle
    }

    fun dismissFailure() {
        _state.value = TeamlineImportUiState.Idle
    }

    fun reset() {
        _state.value = TeamlineImportUiState.Idle
    }

    companion object {
        /**
         * The warning appears only when both sides cross-match. For example, fixture "Arsenal FC"
         * v "Chelsea" with parsed "Chelsea" v "Arsenal" normalizes to "arsenal"/"chelsea". Each
         * parsed side overlaps the opposite fixture side and not its own, so the warning is
         * returned. If only one side cross-matches, the result is null.
         */
        fun fixtureMismatchWarning(match: Match, parsed: ParsedTeamlineDocument): String? {
            val fixtureHome = match.homeTeam.normalizeTeamToken()
            val fixtureAway = match.awayTeam.normalizeTeamToken()
            val parsedHome = parsed.homeTeam.name.normalizeTeamToken()
            val parsedAway = parsed.awayTeam.name.normalizeTeamToken()
            // An empty fixture name gives no warning. An empty parsed name never overlaps, so it
            // also yields null.
            if (fixtureHome.isEmpty() || fixtureAway.isEmpty()) return null
            val homeMismatch = parsedHome.tokensOverlap(fixtureAway) && !parsedHome.tokensOverlap(fixtureHome)
            val awayMismatch = parsedAway.tokensOverlap(fixtureHome) && !parsedAway.tokensOverlap(fixtureAway)
            return if (homeMismatch && awayMismatch) {
                "Parsed home/away names look reversed compared with the active fixture. " +
                    "Check carefully before applying — sides are not swapped automatically."
            } else {
                null
            }
        }

        /**
         * For example, "Man. City F.C." becomes "man. city " after stripping "f.c.". Punctuation
         * then becomes spaces, and collapsing and trimming give "man city".
         */
        private fun String.normalizeTeamToken(): String =
            lowercase()
                .replace("f.c.", "")
                .replace("fc", "")
                .replace(Regex("[^a-z0-9\\s]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

        /**
         * Either string containing the other counts as an overlap. Otherwise the strings must
         * share a word longer than two characters. For example, "man city" and "manchester city"
         * share "city", so the result is true.
         */
        private fun String.tokensOverlap(other: String): Boolean {
            if (isEmpty() || other.isEmpty()) return false
            if (contains(other) || other.contains(this)) return true
            val tokens = split(" ").filter { it.length > 2 }.toSet()
            val otherTokens = other.split(" ").filter { it.length > 2 }.toSet()
            return tokens.intersect(otherTokens).isNotEmpty()
        }
    }
}
