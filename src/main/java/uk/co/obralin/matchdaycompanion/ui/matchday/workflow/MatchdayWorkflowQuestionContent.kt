/*
 * Shows one matchday workflow question as a label above an editor chosen by the question's
 * resolved type, and reports every user edit through callbacks instead of changing state itself.
 * Each branch picks what to show as selected by preferring the pending, unconfirmed value, then
 * the stored answer, then committed match state where one is given. Player questions work out a
 * team side from the question, action and earlier answers, then build a squad from the teamline
 * and that side's live roster. playerSquadForQuestion builds the squad the same way outside
 * composition, returning null when no side resolves.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayAction
import uk.co.obralin.matchdaycompanion.data.MatchdayQuestion
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamRosterState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayChoiceSelection
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayPlayerChoiceSideResolver
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySelectablePlayer
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySubstitutionWorkflowState
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamChoiceLabels
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSelection
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamlinePlayerProvider
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamlineSquad
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowAnswers
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionSupport
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionType
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.toMatchdayTeamSide
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.toTeamlineSide

/**
 * Holds no state of its own: the pending values come from the caller and go back through the on*
 * callbacks, so the caller must feed the updated pending value back in for a tap to show. The undo
 * callback is optional and is only passed on to the substitution editor.
 */
@Composable
fun MatchdayWorkflowQuestionContent(
    question: MatchdayQuestion,
    action: MatchdayAction,
    match: Match,
    answers: MatchdayWorkflowAnswers,
    teamline: MatchTeamline,
    liveRosterForSide: (TeamlineSide) -> MatchdayTeamRosterState?,
    substitutionWorkflow: MatchdaySubstitutionWorkflowState?,
    committedTeamSelection: MatchdayTeamSelection?,
    pendingTeamSelection: MatchdayTeamSelection?,
    pendingPlayerSlot: Int?,
    pendingChoiceOptionId: String?,
    pendingScoreValue: Int?,
    committedHomeScore: Int,
    committedAwayScore: Int,
    onPendingTeamSelection: (MatchdayTeamSelection) -> Unit,
    onPlayerSelected: (MatchdaySelectablePlayer) -> Unit,
    onChoiceSelected: (MatchdayChoiceSelection) -> Unit,
    onPendingScoreChange: (Int?) -> Unit,
    onSelectOff: (MatchdaySelectablePlayer) -> Unit,
    onSelectOn: (MatchdaySelectablePlayer) -> Unit,
    onContinueSubstitution: () -> Unit,
    canUndoLastCommittedSubstitution: Boolean = false,
    onUndoLastCommittedSubstitution: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The test tags give UI tests fixed handles for the container, the label and the
    // not-implemented message.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_question_content"),
    ) {
        // A null label is drawn as empty text, so the label row and its bottom padding stay in
        // place for every question type.
        Text(
            text = question.label ?: "",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .testTag("matchday_workflow_question_label"),
            style = MaterialTheme.typography.titleMedium,
        )
        // Everything below the label depends on this type. Unsupported and not-implemented types
        // fall through to an error message rather than an editor.
        when (MatchdayWorkflowQuestionSupport.resolveType(question)) {
            MatchdayWorkflowQuestionType.TEAM_CHOICE -> {
                TeamChoiceQuestionEditor(
                    question = question,
                    options = MatchdayTeamChoiceLabels.optionsForQuestion(question, match),
                    selectedOption = pendingTeamSelection ?: committedTeamSelection,
                    onOptionSelected = onPendingTeamSelection,
                )
            }

            MatchdayWorkflowQuestionType.PLAYER_CHOICE -> {
                // The side may come from the question, the action or an earlier answer. A null
                // result gets the message below, telling the user to choose a team first.
                val side =
                    MatchdayPlayerChoiceSideResolver.resolveSide(
                        question = question,
                        action = action,
                        answers = answers,
                    )
                when {
                    side == null -> {
                        Text(
                            text = "Select a team before choosing a player.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    else -> {
                        // The purpose drives two things: which players the squad holds and the
                        // titles of its on-pitch and bench sections.
                        val purpose =
                            MatchdayTeamlinePlayerProvider.purposeFor(
                                scoreEffect = action.scoreEffect,
                                actionId = action.id,
                                questionSource = question.source,
                                placeholderToken = question.placeholderToken,
                            )
                        // The workflow side is converted once, so the roster lookup and the squad
                        // builder both get the same teamline side.
                        val teamlineSide = side.toTeamlineSide()
                        val squad =
                            MatchdayTeamlinePlayerProvider.squad(
                                teamline = teamline,
                                side = teamlineSide,
                                purpose = purpose,
                                liveRoster = liveRosterForSide(teamlineSide),
                            )
                        val teamName = MatchdayPlayerChoiceSideResolver.teamDisplayName(side, match)
                        // The highlighted slot is the pending tap if there is one, otherwise the
                        // slot saved in this question's answer, otherwise none.
                        PlayerChoiceQuestionEditor(
                            squad = squad,
                            teamLabel = teamName,
                            selectedSlotNumber =
                                pendingPlayerSlot
                                    ?: answers.playerSelection(question.id)?.slotNumber,
                            onPlayerSelected = onPlayerSelected,
                            onPitchTitle = purpose.onPitchSectionTitle,
                            benchTitle = purpose.benchSectionTitle,
                        )
                    }
                }
            }

            MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION -> {
                when {
                    // Without a substitution workflow there is no side to list players for, so
                    // only the message is shown.
                    substitutionWorkflow == null -> {
                        Text(
                            text = "Select a team before choosing substitutions.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    else -> {
                        // The team name comes from the workflow's own side, not from the answers,
                        // so the header matches the players the editor lists.
                        val teamName =
                            MatchdayTeamChoiceLabels.displayName(
                                substitutionWorkflow.side.toMatchdayTeamSide(),
                                match,
                            )
                        SubstitutionSelectionEditor(
                            teamLabel = teamName,
                            teamline = teamline,
                            workflow = substitutionWorkflow,
                            onSelectOff = onSelectOff,
                            onSelectOn = onSelectOn,
                            onContinue = onContinueSubstitution,
                            canUndoLastCommitted = canUndoLastCommittedSubstitution,
                            onUndoLastCommitted = onUndoLastCommittedSubstitution,
                        )
                    }
                }
            }

            MatchdayWorkflowQuestionType.SINGLE_CHOICE -> {
                // A pending option id overrides the saved answer, so the latest tap shows before
                // it is committed.
                val selectedOptionId =
                    pendingChoiceOptionId
                        ?: answers.choiceAnswer(question.id)?.optionId
                SingleChoiceQuestionEditor(
                    question = question,
                    selectedOptionId = selectedOptionId,
                    onOptionSelected = onChoiceSelected,
                )
            }

            MatchdayWorkflowQuestionType.SCORE_HOME -> {
                val teamName =
                    MatchdayTeamChoiceLabels.displayName(MatchdayTeamSide.HOME, match)
                // A missing or blank label falls back to "Home score", so the side label is never
                // empty.
                val label =
                    question.label?.takeIf { it.isNotBlank() } ?: "Home score"
                // The value starts from the pending entry, then the saved answer, then the
                // committed home score. For example, with a committed score of 2, no answer and
                // nothing pending it shows 2, and after the user enters 3 the pending 3 takes
                // over. One pendingScoreValue serves both score branches.
                ScoreQuestionEditor(
                    teamLabel = teamName,
                    sideLabel = label,
                    initialValue =
                        pendingScoreValue
                            ?: answers.scoreAnswer(question.id)
                            ?: committedHomeScore,
                    onValueChange = onPendingScoreChange,
                )
            }

            MatchdayWorkflowQuestionType.SCORE_AWAY -> {
                val teamName =
                    MatchdayTeamChoiceLabels.displayName(MatchdayTeamSide.AWAY, match)
                // The fallback works as in the home branch, using "Away score".
                val label =
                    question.label?.takeIf { it.isNotBlank() } ?: "Away score"
                ScoreQuestionEditor(
                    teamLabel = teamName,
                    sideLabel = label,
                    initialValue =
                        pendingScoreValue
                            ?: answers.scoreAnswer(question.id)
                            ?: committedAwayScore,
                    onValueChange = onPendingScoreChange,
                )
            }

            // Both types share one branch. The type is resolved again so the message is built from
            // the actual value, not a fixed one.
            MatchdayWorkflowQuestionType.NOT_IMPLEMENTED,
            MatchdayWorkflowQuestionType.UNSUPPORTED,
            -> {
                Text(
                    text =
                        MatchdayWorkflowQuestionSupport.notImplementedMessage(
                            MatchdayWorkflowQuestionSupport.resolveType(question),
                        ),
                    modifier = Modifier.testTag("matchday_workflow_question_not_implemented"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Uses the same side resolution and purpose as the PLAYER_CHOICE branch but draws nothing. It
 * returns null when no side resolves, which is the case where the editor shows its "select a team"
 * message.
 */
fun playerSquadForQuestion(
    question: MatchdayQuestion,
    action: MatchdayAction,
    answers: MatchdayWorkflowAnswers,
    teamline: MatchTeamline,
    liveRoster: MatchdayTeamRosterState?,
): MatchdayTeamlineSquad? {
    val side =
        MatchdayPlayerChoiceSideResolver.resolveSide(
            question = question,
            action = action,
            answers = answers,
        ) ?: return null
    // The purpose is built from the same four inputs as in the composable, so the squad is
    // filtered the same way.
    val purpose =
        MatchdayTeamlinePlayerProvider.purposeFor(
            scoreEffect = action.scoreEffect,
            actionId = action.id,
            questionSource = question.source,
            placeholderToken = question.placeholderToken,
        )
    // liveRoster is passed straight through rather than looked up by the resolved side, unlike the
    // composable, which asks liveRosterForSide for it.
    return MatchdayTeamlinePlayerProvider.squad(
        teamline = teamline,
        side = side.toTeamlineSide(),
        purpose = purpose,
        liveRoster = liveRoster,
    )
}
