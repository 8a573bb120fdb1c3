/*
 * Renders the full-screen Compose host for one matchday event workflow and chooses between a
 * question step, a preview step and an error view from the session's phase. The composable holds
 * no session of its own. Every change is built through MatchdayWorkflowEngine or the substitution
 * helpers and passed up through onSessionChange, and the caller is expected to pass the new
 * session back in. Only short-lived pending input (team, player slot, choice option, score, error
 * text) lives in local remembered state, and it is reset when the action, the question being
 * reviewed or the phase changes. Three LaunchedEffects move the session forward on their own: they
 * mark a ready preview as previewing, start the substitution workflow, and skip player questions
 * that have no selectable players. In the preview step the builder makes, validates and reconciles
 * a preview, and its resolved presentation is written back into the session before sharing is
 * allowed.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayEventCompletion
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayPlayerChoiceSideResolver
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayPlayerSelectionPurpose
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayResolvedPresentation
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySelectedPlayer
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySharePhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySubstitutionWorkflowSupport
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamSelection
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayTeamlinePlayerProvider
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowEngine
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowLifecycle
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreview
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowPreviewBuilder
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionSupport
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowQuestionType
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowSession
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.toTeamlineSide
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * Takes the current session plus match, kit, asset index, teamline and the shared match state
 * store, and reports every change through onSessionChange. If the caller gives no onShareUpdate,
 * pressing Share just calls onCancel. Scores shown in the preview come from matchStateStore, not
 * from the homeScore and awayScore parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatchdayWorkflowHost(
    session: MatchdayWorkflowSession,
    match: Match?,
    selectedKit: MatchdayKit,
    assetIndex: ImportedAssetIndex?,
    teamline: MatchTeamline,
    matchStateStore: MatchdayMatchStateStore,
    homeScore: Int = 0,
    awayScore: Int = 0,
    onSessionChange: (MatchdayWorkflowSession) -> Unit,
    onCancel: () -> Unit,
    onShareUpdate: (MatchdayWorkflowSession, MatchdayResolvedPresentation) -> Unit = { _, _ ->
        onCancel()
    },
    shareError: String? = null,
    modifier: Modifier = Modifier,
) {
    // The phase is read once per composition, and the effects, the Skip button and the body all
    // branch on this same value.
    val phase = session.phase
    // Later used only to decide whether the preview and preview-error views offer a Back button.
    val hasSupportedQuestions = MatchdayWorkflowEngine.hasSupportedQuestions(session.action)
    // Keyed on the action and the reviewed question but not on phase, so a pending team choice
    // survives a phase change within the same question. The other pending values below are also
    // reset when the phase changes.
    var teamSelection by remember(session.actionId, session.reviewingQuestionId) {
        mutableStateOf<MatchdayTeamSelection?>(null)
    }
    // Pending player slot. It is shown in preference to the committed player answer until one of
    // the three keys changes.
    var selectedSlot by remember(session.actionId, session.reviewingQuestionId, phase) {
        mutableStateOf<Int?>(null)
    }
    // Pending single-choice option id. It takes precedence over the committed choice answer in the
    // same way as the slot.
    var choiceOptionId by remember(session.actionId, session.reviewingQuestionId, phase) {
        mutableStateOf<String?>(null)
    }
    // Held as a MutableState object instead of a delegated var, so every read and write goes
    // through .value. A null value means nothing has been typed yet, and the committed score
    // answer is used instead.
    val scoreInput = remember(session.actionId, session.reviewingQuestionId, phase) {
        mutableStateOf<Int?>(null)
    }
    // Has no remember keys, so a message stays across questions and phases until a handler clears
    // it or sets a new one.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    BackHandler(enabled = false, onBack = onCancel)

    // An event still being edited moves to previewing once its preview is ready.
    LaunchedEffect(phase, session.lifecycle) {
        // Only the PreviewReady phase counts. The effect also reruns when the lifecycle changes,
        // and the EDITING check below stops it from acting again once the lifecycle has moved on.
        if (phase is MatchdayWorkflowPhase.PreviewReady) {
            // The goal score transaction is synced against the store before the session is marked
            // as previewing, so the preview is built from that synced session.
            if (session.lifecycle == MatchdayWorkflowLifecycle.EDITING) {
                onSessionChange(
                    MatchdayEventCompletion.markPreviewing(
                        MatchdayWorkflowEngine.syncGoalScoreTransaction(session, matchStateStore)
                    )
                )
            }
        }
    }

    // Starts the substitution workflow for the event's side when the substitution question comes up.
    LaunchedEffect(phase, session.answers, teamline) {
        // Any phase other than a question ends the effect straight away.
        val questionPhase = phase as? MatchdayWorkflowPhase.Question ?: return@LaunchedEffect
        if (
            MatchdayWorkflowQuestionSupport.resolveType(questionPhase.question) !=
            MatchdayWorkflowQuestionType.SUBSTITUTION_SELECTION
        ) {
            return@LaunchedEffect
        }
        // This effect reruns whenever the answers or the teamline change. Without this guard each
        // rerun would call begin again and throw away the off/on picks already made in the
        // workflow.
        if (session.substitutionWorkflow != null) {
            return@LaunchedEffect
        }
        // The side comes from the event's team answer. While it cannot be resolved (null), no
        // workflow is started, and the effect tries again when the answers change.
        val side = MatchdayPlayerChoiceSideResolver.resolveEventTeamSide(
            action = session.action,
            answers = session.answers,
        )?.toTeamlineSide() ?: return@LaunchedEffect
        // The new workflow is seeded from the store's current roster for that side, so
        // substitutions already committed are taken into account.
        onSessionChange(
            session.withSubstitutionWorkflow(
                MatchdaySubstitutionWorkflowSupport.begin(
                    side = side,
                    committedRoster = matchStateStore.currentRoster(side),
                )
            )
        )
    }

    // Player questions with nobody left to pick are skipped automatically.
    LaunchedEffect(phase, teamline, session.answers, matchStateStore.liveRoster.value) {
        // liveRoster.value is a key, so a roster change in the store, such as an undo, re-checks
        // whether anyone is left to pick.
        val questionPhase = phase as? MatchdayWorkflowPhase.Question ?: return@LaunchedEffect
        val question = questionPhase.question
        if (
            MatchdayWorkflowQuestionSupport.resolveType(question) !=
            MatchdayWorkflowQuestionType.PLAYER_CHOICE
        ) {
            return@LaunchedEffect
        }
        // The side can be null. In that case no live roster is passed and the squad is worked out
        // from the teamline and answers alone.
        val side = MatchdayPlayerChoiceSideResolver.resolveSide(
            question = question,
            action = session.action,
            answers = session.answers,
        )?.toTeamlineSide()
        // A null squad means the question cannot be checked, and it is left for the user to
        // answer.
        val squad = playerSquadForQuestion(
            question = question,
            action = session.action,
            answers = session.answers,
            teamline = teamline,
            liveRoster = side?.let { matchStateStore.currentRoster(it) },
        ) ?: return@LaunchedEffect
        // Only an empty selectable list skips the question. A squad made up only of non-selectable
        // players counts as empty here too.
        if (squad.selectablePlayers.isEmpty()) {
            onSessionChange(
                MatchdayWorkflowEngine.skipPlayerQuestion(
                    session = session,
                    question = question,
                )
            )
        }
    }

    // The top bar with Cancel and Skip is shown for every phase, including the error and preview
    // views.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("matchday_workflow_host"),
        containerColor = MatchdayColors.screenBackground,
        topBar = {
            TopAppBar(
                modifier = Modifier.testTag("matchday_workflow_header"),
                title = {
                    Text(
                        text = session.action.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.testTag("matchday_workflow_title"),
                    )
                },
                navigationIcon = {
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.testTag("matchday_workflow_cancel"),
                    ) {
                        Text("Cancel", color = MaterialTheme.colorScheme.onSurface)
                    }
                },
                actions = {
                    // Optional player/choice questions, and goalscorer questions, can be skipped.
                    val skipQuestion = (phase as? MatchdayWorkflowPhase.Question)?.question
                        ?.takeIf { question ->
                            val type = MatchdayWorkflowQuestionSupport.resolveType(question)
                            // Only player-choice and single-choice questions can be skipped.
                            // Score, team and substitution questions never show Skip.
                            if (
                                type != MatchdayWorkflowQuestionType.PLAYER_CHOICE &&
                                type != MatchdayWorkflowQuestionType.SINGLE_CHOICE
                            ) {
                                false
                            } else {
                                // The purpose is worked out from the action's score effect and id
                                // plus the question's source and placeholder token, and GOALSCORER
                                // is the only purpose checked here.
                                val purpose = MatchdayTeamlinePlayerProvider.purposeFor(
                                    scoreEffect = session.action.scoreEffect,
                                    actionId = session.action.id,
                                    questionSource = question.source,
                                    placeholderToken = question.placeholderToken,
                                )
                                // For example, a required player question whose purpose is
                                // GOALSCORER still gets Skip, while a required single-choice
                                // question with any other purpose does not.
                                question.required == false || purpose == MatchdayPlayerSelectionPurpose.GOALSCORER
                            }
                        }
                    if (skipQuestion != null) {
                        // The button appears only when skipQuestion passed the test above. The
                        // when below works out the type again to pick which engine skip to call.
                        TextButton(
                            onClick = {
                                when (MatchdayWorkflowQuestionSupport.resolveType(skipQuestion)) {
                                    MatchdayWorkflowQuestionType.PLAYER_CHOICE -> {
                                        // The local pending slot is cleared before the skipped
                                        // session is handed up, so a stale highlight does not come
                                        // back if the keys stay the same.
                                        selectedSlot = null
                                        onSessionChange(
                                            MatchdayWorkflowEngine.skipPlayerQuestion(
                                                session = session,
                                                question = skipQuestion,
                                            )
                                        )
                                    }
                                    // The pending option id is cleared in the same way before the
                                    // engine records the skipped choice.
                                    MatchdayWorkflowQuestionType.SINGLE_CHOICE -> {
                                        choiceOptionId = null
                                        onSessionChange(
                                            MatchdayWorkflowEngine.skipChoiceQuestion(
                                                session = session,
                                                question = skipQuestion,
                                            )
                                        )
                                    }
                                    else -> Unit
                                }
                            },
                            modifier = Modifier.testTag("matchday_workflow_skip"),
                        ) {
                            Text("Skip", color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MatchdayColors.screenBackground,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    actionIconContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { innerPadding ->
        if (match == null) {
            // The match is checked before the phase, so a null match shows this error whatever the
            // phase. It also lets match be used as non-null in the branches below.
            WorkflowErrorContent(
                message = "No active match is available for this workflow.",
                onCancel = onCancel,
                modifier = Modifier.padding(innerPadding),
            )
            // Leaves the Scaffold content lambda, so none of the phase UI is composed.
            return@Scaffold
        }

        // Phases other than Error, Question and PreviewReady leave the body empty while the top
        // bar stays visible.
        when (phase) {
            is MatchdayWorkflowPhase.Error -> {
                // Shows the engine's own message, and the only way out is the cancel button.
                WorkflowErrorContent(
                    message = phase.message,
                    onCancel = onCancel,
                    modifier = Modifier.padding(innerPadding),
                )
            }

            is MatchdayWorkflowPhase.Question -> {
                val question = phase.question
                val questionType = MatchdayWorkflowQuestionSupport.resolveType(question)
                // The committed team answer for this question, if any. It is passed separately so
                // the content can tell a committed team from a pending one.
                val teamAnswer = session.answers.teamAnswer(question.id)
                // A local pending team selection wins over the committed one.
                val effectiveTeamSelection = teamSelection ?: teamAnswer

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MatchdayColors.screenBackground)
                        .padding(innerPadding)
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .verticalScroll(rememberScrollState())
                        .testTag("matchday_workflow_question_phase"),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Each pending value falls back to the committed answer. For example, with no
                    // local selectedSlot and a stored player answer on slot 7, slot 7 is shown as
                    // selected.
                    MatchdayWorkflowQuestionContent(
                        question = question,
                        action = session.action,
                        match = match,
                        answers = session.answers,
                        teamline = teamline,
                        liveRosterForSide = matchStateStore::currentRoster,
                        substitutionWorkflow = session.substitutionWorkflow,
                        committedTeamSelection = teamAnswer,
                        pendingTeamSelection = effectiveTeamSelection,
                        pendingPlayerSlot = selectedSlot
                            ?: session.answers.playerSelection(question.id)?.slotNumber,
                        pendingChoiceOptionId = choiceOptionId
                            ?: session.answers.choiceAnswer(question.id)?.optionId,
                        pendingScoreValue = scoreInput.value ?: session.answers.scoreAnswer(question.id),
                        committedHomeScore = matchStateStore.homeScore.value,
                        committedAwayScore = matchStateStore.awayScore.value,
                        onPendingTeamSelection = { selected ->
                            teamSelection = null
                            selectedSlot = null
                            choiceOptionId = null
                            scoreInput.value = null
                            errorMessage = null
                            var updatedSession = MatchdayWorkflowEngine.commitTeamAnswer(
                                session = session,
                                question = question,
                                selection = selected,
                            )
                            if (session.action.id == "substitution") {
                                // Picking a team for the "substitution" action starts a fresh
                                // substitution workflow for that side at once. The substitution
                                // effect above never replaces an existing workflow, so switching
                                // sides has to rebuild it here.
                                updatedSession = updatedSession.withSubstitutionWorkflow(
                                    MatchdaySubstitutionWorkflowSupport.begin(
                                        side = selected.side.toTeamlineSide(),
                                        committedRoster = matchStateStore.currentRoster(selected.side.toTeamlineSide()),
                                    )
                                )
                            }
                            onSessionChange(
                                MatchdayWorkflowEngine.syncGoalScoreTransaction(
                                    session = updatedSession,
                                    matchStateStore = matchStateStore,
                                )
                            )
                        },
                        onPlayerSelected = { player ->
                            if (!player.isSelectable) {
                                // Tapping a player who is not selectable changes nothing, neither
                                // local state nor the session.
                                return@MatchdayWorkflowQuestionContent
                            }
                            val selected = MatchdaySelectedPlayer(
                                side = player.side,
                                slotNumber = player.slotNumber,
                                shirtNumber = player.shirtNumber,
                                rawName = player.rawName,
                                displayName = player.displayName,
                            )
                            selectedSlot = player.slotNumber
                            teamSelection = null
                            onSessionChange(
                                MatchdayWorkflowEngine.commitPlayerAnswer(
                                    session = session,
                                    question = question,
                                    selected = selected,
                                )
                            )
                        },
                        onChoiceSelected = { selected ->
                            choiceOptionId = selected.optionId
                            val updatedSession = MatchdayWorkflowEngine.commitChoiceAnswer(
                                session = session,
                                question = question,
                                selection = selected,
                            )
                            onSessionChange(
                                MatchdayWorkflowEngine.syncGoalScoreTransaction(
                                    session = updatedSession,
                                    matchStateStore = matchStateStore,
                                )
                            )
                        },
                        onPendingScoreChange = { value ->
                            scoreInput.value = value
                        },
                        onSelectOff = { player ->
                            val workflow = session.substitutionWorkflow ?: return@MatchdayWorkflowQuestionContent
                            errorMessage = null
                            onSessionChange(
                                session.withSubstitutionWorkflow(
                                    MatchdaySubstitutionWorkflowSupport.toggleOff(workflow, player.slotNumber)
                                )
                            )
                        },
                        onSelectOn = { player ->
                            val workflow = session.substitutionWorkflow ?: return@MatchdayWorkflowQuestionContent
                            errorMessage = null
                            onSessionChange(
                                session.withSubstitutionWorkflow(
                                    MatchdaySubstitutionWorkflowSupport.toggleOn(workflow, player.slotNumber)
                                )
                            )
                        },
                        onContinueSubstitution = {
                            val workflow = session.substitutionWorkflow ?: return@MatchdayWorkflowQuestionContent
                            MatchdaySubstitutionWorkflowSupport.finalizeSelection(
                                state = workflow,
                                teamline = teamline,
                            ).onSuccess { completed ->
                                errorMessage = null
                                // finalizeSelection returns a Result. On success the completed
                                // workflow is stored in the session before the engine moves the
                                // question on to the preview. On failure the session stays as it
                                // is and only the error text is shown.
                                onSessionChange(
                                    MatchdayWorkflowEngine.continueSubstitutionToPreview(
                                        session = session.withSubstitutionWorkflow(completed),
                                        question = question,
                                    )
                                )
                            }.onFailure { error ->
                                errorMessage = error.message
                            }
                        },
                        onUndoLastCommittedSubstitution = {
                            matchStateStore.rollbackLastSubstitution().onSuccess {
                                // The store rollback runs first, and the session is only updated
                                // after it succeeds. If it fails, its message is shown and the
                                // workflow is left as it was.
                                errorMessage = null
                                // If there is no workflow here, the rollback has still happened,
                                // but the session is not rebuilt.
                                val workflow = session.substitutionWorkflow ?: return@MatchdayWorkflowQuestionContent
                                // The same is true when the workflow has no side yet: the rollback
                                // stays in the store and the session is unchanged.
                                val side = workflow.side ?: return@MatchdayWorkflowQuestionContent
                                // The workflow is restarted from the roster as it stands after the
                                // rollback, so any off/on picks made before the undo are dropped.
                                onSessionChange(
                                    session.withSubstitutionWorkflow(
                                        MatchdaySubstitutionWorkflowSupport.begin(
                                            side = side,
                                            committedRoster = matchStateStore.currentRoster(side),
                                        )
                                    )
                            )
                        }.onFailure { error ->
                            errorMessage = error.message
                        }
                    },
                    canUndoLastCommittedSubstitution = matchStateStore.latestSubstitutionEvent() != null,
                )

                    // Shown under the question content for every question type. It holds
                    // substitution finalize or undo failures until a later action clears it.
                    errorMessage?.let { message ->
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }

                    // Only score questions get an explicit Continue button. Team, player and
                    // choice answers are committed straight from their callbacks.
                    if (
                        questionType == MatchdayWorkflowQuestionType.SCORE_HOME ||
                        questionType == MatchdayWorkflowQuestionType.SCORE_AWAY
                    ) {
                    // Puts a 24 dp gap between the score content and the Continue button.
                    Spacer(modifier = Modifier.padding(top = 24.dp))
                    // The test is for null, not for zero, so a typed or stored score of 0 still
                    // enables Continue.
                    val canContinue = (scoreInput.value ?: session.answers.scoreAnswer(question.id)) != null
                    // Commits the same pending-or-committed score that enabled the button.
                    Button(
                        onClick = {
                            val effectiveScore = scoreInput.value ?: session.answers.scoreAnswer(question.id)
                            if (effectiveScore != null) {
                                // Nothing is committed while no score exists, but the button is
                                // disabled in that case anyway.
                                onSessionChange(
                                    MatchdayWorkflowEngine.commitScoreAnswer(
                                        session = session,
                                        question = question,
                                        value = effectiveScore,
                                    )
                                )
                                // The pending input is cleared after the commit, so from then on
                                // the committed answer is what the field falls back to.
                                scoreInput.value = null
                            }
                        },
                        enabled = canContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("matchday_workflow_continue"),
                    ) {
                        // "Continue" is the label on the score commit button tagged
                        // matchday_workflow_continue.
                        Text("Continue")
                    }
                    }
                }
            }

            is MatchdayWorkflowPhase.PreviewReady -> {
                // The context is needed only by validatePlayback below.
                val context = LocalContext.current
                // The score comes from the store at composition time, and both halves are used as
                // remember keys for the preview.
                val currentScore = matchStateStore.currentScore()
                // Because the whole session is a key, any session change rebuilds the preview,
                // including the resolved-presentation write-back below.
                val preview = remember(
                    session,
                    match,
                    selectedKit,
                    assetIndex,
                    currentScore.homeScore,
                    currentScore.awayScore,
                ) {
                    // Builds the preview from the session, the non-null match, the kit, the asset
                    // index and the store's current score.
                    MatchdayWorkflowPreviewBuilder.build(
                        session = session,
                        match = match,
                        selectedKit = selectedKit,
                        assetIndex = assetIndex,
                        homeScore = currentScore.homeScore,
                        awayScore = currentScore.awayScore,
                    )
                }
                // Validation is remembered separately, so it reruns only when the built preview,
                // the context or the kit changes.
                val finalPreview = remember(preview, context, selectedKit) {
                    MatchdayWorkflowPreviewBuilder.validatePlayback(
                        context = context,
                        preview = preview,
                        selectedKit = selectedKit,
                    )
                }
                // The validated result is either Ready or Error, and each is handled below.
                when (val safePreview = finalPreview) {
                    is MatchdayWorkflowPreview.Ready -> {
                        // The selected output index is reconciled from the index stored in the
                        // session and the number of resolved outputs, so it matches the outputs
                        // available now.
                        val reconciledSelectedIndex = MatchdayWorkflowPreviewBuilder.reconcileSelectedIndex(
                            previousIndex = session.selectedOutputIndex,
                            outputCount = safePreview.resolvedOutputs.size,
                        )
                        // The preview is copied only when the reconciled index differs, so the
                        // builder's own object is used otherwise.
                        val reconciledPreview = if (reconciledSelectedIndex == safePreview.selectedOutputIndex) {
                            safePreview
                        } else {
                            safePreview.copy(selectedOutputIndex = reconciledSelectedIndex)
                        }
                        // Turns the reconciled preview into the presentation that is both stored
                        // in the session and handed to onShareUpdate.
                        val resolvedPresentation = MatchdayWorkflowPreviewBuilder.toResolvedPresentation(
                            session = session,
                            match = match,
                            preview = reconciledPreview,
                        )
                        // The effect restarts only when the presentation is not equal to the
                        // previous one. Writing the same presentation back after the
                        // session-driven rebuild therefore does not start the effect again.
                        LaunchedEffect(resolvedPresentation) {
                            // The resolved presentation is written into the session and passed up
                            // through onSessionChange.
                            onSessionChange(session.withResolvedPresentation(resolvedPresentation))
                        }
                        // Share needs both the session's own share check and a presentation with a
                        // shareable video.
                        val canShare = session.canShare() && resolvedPresentation.hasShareableVideo
                        // Back is offered only when the action has questions to go back to.
                        MatchdayWorkflowPreviewContent(
                            preview = reconciledPreview,
                            selectedKit = selectedKit,
                            showBack = hasSupportedQuestions,
                            shareEnabled = canShare,
                            sharePhase = session.sharePhase,
                            shareError = shareError,
                            onSelectOutput = { index ->
                                val updatedPreview = reconciledPreview.copy(selectedOutputIndex = index)
                                val updatedPresentation = MatchdayWorkflowPreviewBuilder.toResolvedPresentation(
                                    session = session,
                                    match = match,
                                    preview = updatedPreview,
                                )
                                onSessionChange(
                                    session.withSelectedOutputIndex(index)
                                        .withResolvedPresentation(updatedPresentation)
                                )
                            },
                            onBack = {
                                teamSelection = null
                                selectedSlot = null
                                choiceOptionId = null
                                onSessionChange(
                                    MatchdayWorkflowEngine.backFromPreview(session)
                                        .withSharePhase(MatchdaySharePhase.IDLE)
                                        .withResolvedPresentation(null)
                                )
                            },
                            onCancel = onCancel,
                            onShare = {
                                if (session.canShare()) {
                                    // Share only checks canShare again at click time.
                                    // hasShareableVideo is not checked again because the button
                                    // was enabled only when it held.
                                    onShareUpdate(session, resolvedPresentation)
                                }
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(innerPadding),
                        )
                    }
                    is MatchdayWorkflowPreview.Error -> {
                        // Back from a preview error clears the local pending selections and steps
                        // the engine back from the preview. Unlike the Ready branch, it does not
                        // also reset the share phase or the presentation here.
                        MatchdayWorkflowPreviewErrorContent(
                            preview = safePreview,
                            showBack = hasSupportedQuestions,
                            onBack = {
                                teamSelection = null
                                selectedSlot = null
                                choiceOptionId = null
                                onSessionChange(MatchdayWorkflowEngine.backFromPreview(session))
                            },
                            onCancel = onCancel,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(innerPadding),
                        )
                    }
                }
            }

            else -> Unit
        }
    }
}

/**
 * A full-size column with an error-coloured message and one button that calls onCancel. The host
 * uses it for a missing match and for the Error phase.
 */
@Composable
private fun WorkflowErrorContent(
    message: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Items are spaced 16 dp apart, inside a 20 dp margin on every side.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp)
            .testTag("matchday_workflow_error"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The message is drawn in the theme's error colour using bodyLarge.
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Leaves the workflow through the same onCancel as the top bar's Cancel button.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.testTag("matchday_workflow_error_cancel"),
        ) {
            // The label reads "Back to setup", and the click runs onCancel.
            Text("Back to setup")
        }
    }
}
