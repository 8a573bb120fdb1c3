/*
 * Shows the matchday updates for one match: it loads the action configuration, the saved kit and
 * the asset index, lists the enabled action tiles, and opens a workflow session over the list when
 * a tile is tapped. Every repository and store is created once per composition through remember,
 * and the effects below reload or refresh them when the configuration revision, asset revision,
 * kit, match or lineup changes. Sessions are kept in sessionStore, and activeSession is the one on
 * screen; while it is non-null the bottom bar is hidden and the score and undo dialogs are
 * suppressed. Sharing runs validate, sync score, complete event, prepare chooser and launch, and
 * the cached share files are cleaned up on each exit path. Live score, substitutions and completed
 * actions come from the shared match state store.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import android.content.ActivityNotFoundException
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.Match
import uk.co.obralin.matchdaycompanion.data.MatchMetadataDiagnostics
import uk.co.obralin.matchdaycompanion.data.MatchdayActionAvailability
import uk.co.obralin.matchdaycompanion.data.MatchdayActionGrouper
import uk.co.obralin.matchdaycompanion.data.MatchdayActionTileState
import uk.co.obralin.matchdaycompanion.data.MatchdayAvailabilityRefreshKey
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.MatchdayKitSelectionRepository
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesLoadResult
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesRepository
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayMatchStateStore
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamlineFingerprint
import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareCache
import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareHandoffBus
import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareService
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayEventCompletion
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayResolvedPresentation
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayShareHandoffResult
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySharePhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowEngine
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowLifecycle
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowSession
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowSessionStore
import uk.co.obralin.matchdaycompanion.ui.matchday.workflow.MatchdayWorkflowHost

/**
 * Matchday updates screen: loads the configuration and today's kit, lists the available actions
 * and hosts the active workflow.
 */
@Composable
fun MatchdayUpdatesScreen(
    match: Match,
    configRevision: Int,
    assetRevision: Int,
    homeScore: Int,
    awayScore: Int,
    onSettingsClick: () -> Unit,
    onMatchLineupsClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Each of these is remembered, so a recomposition reuses the same instance instead of reading
    // the context again; the match state store comes from a shared factory rather than a
    // constructor.
    val updatesRepository = remember { MatchdayUpdatesRepository(context) }
    val assetIndexRepository = remember { ImportedAssetIndexRepository(context) }
    val kitSelectionRepository = remember { MatchdayKitSelectionRepository(context) }
    val teamlineRepository = remember { MatchdayTeamlineRepository(context) }
    val matchStateStore = remember { MatchdayMatchStateStore.shared(context) }
    val shareService = remember { MatchdayShareService(context) }
    // Joins the configuration revision and the match id into the key of the load effect below, so
    // a change to either one reruns the full reload.
    val availabilityRefreshKey = MatchdayAvailabilityRefreshKey(configRevision, match.matchId)
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Starts as Loading and is replaced only by the load effect, the asset-revision effect and the
    // kit selector, all of which write a Ready copy or ConfigurationError.
    var state by remember { mutableStateOf<MatchdayUpdatesUiState>(MatchdayUpdatesUiState.Loading) }
    // HOME is only the first value; the load effect overwrites it with the kit saved for this
    // match, if there is one.
    var selectedKit by remember { mutableStateOf(MatchdayKit.HOME) }
    // The store keeps sessions per action so a workflow can be closed and reopened; activeSession
    // is the single one drawn by the workflow host.
    val sessionStore = remember { MatchdayWorkflowSessionStore() }
    var activeSession by remember { mutableStateOf<MatchdayWorkflowSession?>(null) }
    // These three flags drive the reset, score-correction and undo dialogs at the bottom of the
    // function; the score and undo flags are honoured only while no workflow is open.
    var showResetMatch by remember { mutableStateOf(false) }
    var showCorrectScore by remember { mutableStateOf(false) }
    var showUndoLastSub by remember { mutableStateOf(false) }
    // Message from the last failed share, passed to the workflow host; each new share attempt and
    // each dismissal clears it first.
    var shareError by remember { mutableStateOf<String?>(null) }

    // Both flows are collected as Compose state, so any change to the lineup or match state
    // recomposes the screen and restarts the effects keyed on teamline.
    val teamline by teamlineRepository.teamline.collectAsState()
    val matchState by matchStateStore.state.collectAsState()
    // The score shown and passed to dialogs and workflows is read from the match state store, so
    // goals, corrections and resets show up here as soon as the store emits.
    val displayedHomeScore = matchState.homeScore
    val displayedAwayScore = matchState.awayScore

    // Passing null only hides the workflow and leaves any stored copy in sessionStore; a non-null
    // session is written to the store before it is shown, so a later getOrCreate for the same
    // action sees the latest phase.
    val updateWorkflowSession: (MatchdayWorkflowSession?) -> Unit = { session ->
        if (session == null) {
            activeSession = null
        } else {
            sessionStore.update(session)
            activeSession = session
        }
    }

    // Cancels the open event in the match state store, deletes its cached share files and drops
    // the session from the store, so reopening that action does not find it there. With no open
    // session it only clears the share error.
    val dismissWorkflow: () -> Unit = {
        val session = activeSession
        if (session != null) {
            MatchdayEventCompletion.cancelEvent(session, matchStateStore)
            MatchdayShareCache.cleanupTransaction(context, session.transaction.id)
            sessionStore.discard(session.actionId)
        }
        shareError = null
        activeSession = null
    }

    // Called by the workflow host when the user shares. Validation failures and completion
    // failures stay on this screen as a snackbar and, where the session is kept, as shareError;
    // once completion succeeds, the session is closed before the share sheet is prepared.
    val shareAndComplete: (MatchdayWorkflowSession, MatchdayResolvedPresentation) -> Unit =
        share@{ session, presentation ->
            shareError = null
            // A session that cannot share returns here with no message; the only effect is the
            // cleared error above.
            if (!session.canShare()) return@share
            val validationError = shareService.validateForShare(session, match.matchId, teamline, presentation)
            if (validationError != null) {
                shareError = validationError
                // The choice is made on the message text, ignoring case: a message containing
                // "changed" or "cancelled" closes the workflow completely, while any other message
                // keeps the session open in the FAILED phase so the user can try again.
                if (validationError.contains("changed", ignoreCase = true) ||
                    validationError.contains("cancelled", ignoreCase = true)
                ) {
                    dismissWorkflow()
                } else {
                    updateWorkflowSession(session.withSharePhase(MatchdaySharePhase.FAILED))
                }
                // The snackbar is shown on both branches, and shareError keeps the same text for
                // the host.
                scope.launch { snackbarHostState.showSnackbar(validationError) }
                return@share
            }
            // The chosen presentation and the PREPARING phase are attached before completion, so
            // the stored session reflects the attempt even if completion fails.
            val preparingSession = session.withResolvedPresentation(presentation)
                .withSharePhase(MatchdaySharePhase.PREPARING)
            // Brings the session's goal score transaction in line with the current score in the
            // match state store before the event is completed against that store.
            val syncedSession = MatchdayWorkflowEngine.syncGoalScoreTransaction(preparingSession, matchStateStore)
            // Saving here means sessionStore holds the synced PREPARING session while completion
            // runs.
            updateWorkflowSession(syncedSession)
            when (
                val result = MatchdayEventCompletion.completeCurrentEvent(
                    syncedSession.transaction.id,
                    syncedSession,
                    match.matchId,
                    teamline,
                    matchStateStore
                )
            ) {
                is MatchdayEventCompletion.Result.Success -> {
                    // The id is read before the session is discarded, because every cleanup below,
                    // including the delayed one, still needs it.
                    val transactionId = syncedSession.transaction.id
                    // From here on the workflow is closed, so a share that fails to prepare or
                    // launch only shows a snackbar and removes cached files; it does not reopen
                    // the workflow.
                    sessionStore.discard(syncedSession.actionId)
                    activeSession = null
                    shareError = null
                    // The share is built from the session returned by completion, not from
                    // syncedSession, and the hash of the presentation's transaction id is passed
                    // as the third argument.
                    when (
                        val prepared = shareService.prepareAndBuildChooser(
                            result.session,
                            presentation,
                            presentation.transactionId.hashCode()
                        )
                    ) {
                        is MatchdayShareService.PrepareResult.Failed -> {
                            // The cache is cleaned straight away because no share was started that
                            // could still read the files.
                            scope.launch { snackbarHostState.showSnackbar("Could not prepare the share.") }
                            MatchdayShareCache.cleanupTransaction(context, transactionId)
                        }
                        is MatchdayShareService.PrepareResult.Ready -> {
                            // If the launch throws, the delayed cleanup is never posted, so each
                            // catch below cleans the cache itself.
                            try {
                                shareService.launchPreparedShare(prepared)
                                // Remove the cached share files two minutes after the share was launched.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    { MatchdayShareCache.cleanupTransaction(context, transactionId) },
                                    120_000L
                                )
                            } catch (e: ActivityNotFoundException) {
                                // ActivityNotFoundException is caught before the general Exception
                                // handler because it is a subclass of Exception, and the order
                                // keeps its own message.
                                MatchdayShareCache.cleanupTransaction(context, transactionId)
                                scope.launch { snackbarHostState.showSnackbar("No app available to share.") }
                            } catch (e: Exception) {
                                MatchdayShareCache.cleanupTransaction(context, transactionId)
                                scope.launch { snackbarHostState.showSnackbar("Share failed.") }
                            }
                        }
                    }
                }
                is MatchdayEventCompletion.Result.Ignored -> {
                    // A session already in COMPLETED, or a reason that mentions "already
                    // completed" in any case, closes the workflow without cleaning the cache; any
                    // other ignored result puts the session back to IDLE so sharing can be tried
                    // again.
                    if (syncedSession.lifecycle == MatchdayWorkflowLifecycle.COMPLETED ||
                        result.reason.contains("already completed", ignoreCase = true)
                    ) {
                        sessionStore.discard(syncedSession.actionId)
                        activeSession = null
                    } else {
                        updateWorkflowSession(syncedSession.withSharePhase(MatchdaySharePhase.IDLE))
                    }
                }
                is MatchdayEventCompletion.Result.Failed -> {
                    // A session that came back CANCELLED is closed and its cache removed; any
                    // other failure keeps the returned session in the FAILED phase. In both cases
                    // the message goes to shareError and to a snackbar.
                    if (result.session.lifecycle == MatchdayWorkflowLifecycle.CANCELLED) {
                        MatchdayShareCache.cleanupTransaction(context, syncedSession.transaction.id)
                        sessionStore.discard(syncedSession.actionId)
                        activeSession = null
                    } else {
                        updateWorkflowSession(result.session.withSharePhase(MatchdaySharePhase.FAILED))
                    }
                    shareError = result.message
                    scope.launch { snackbarHostState.showSnackbar(result.message) }
                }
            }
        }

    // Keyed on Unit, so the listener is set once while the screen stays composed. It reads
    // activeSession through the state delegate each time it fires, so it always sees the session
    // open at that moment rather than the one from the first composition.
    DisposableEffect(Unit) {
        MatchdayShareHandoffBus.setListener { transactionId, result ->
            val session = activeSession
            // A result for another transaction, or one that arrives with no workflow open, is
            // ignored; all three handoff outcomes move the matching session back to the IDLE share
            // phase.
            if (session != null && session.transaction.id == transactionId) {
                when (result) {
                    MatchdayShareHandoffResult.HANDED_OFF,
                    MatchdayShareHandoffResult.CANCELLED,
                    MatchdayShareHandoffResult.FAILED -> {
                        updateWorkflowSession(session.withSharePhase(MatchdaySharePhase.IDLE))
                    }
                }
            }
        }
        // Passing null unregisters the listener when the screen leaves composition.
        onDispose {
            MatchdayShareHandoffBus.setListener(null)
        }
    }

    // Runs once for each distinct match value.
    LaunchedEffect(match) {
        MatchMetadataDiagnostics.logMatchUpdatesHeader(match)
    }

    // The order matters: the old workflow and sessions are dropped first, Loading is shown, then
    // the saved kit is read, because the asset refresh below uses selectedKit and would otherwise
    // use the previous match's kit.
    LaunchedEffect(availabilityRefreshKey) {
        dismissWorkflow()
        sessionStore.clear()
        state = MatchdayUpdatesUiState.Loading
        selectedKit = kitSelectionRepository.loadForMatch(match.matchId) ?: MatchdayKit.HOME

        // The match state store is synced with the saved lineup for this match before the
        // configuration loads, so score and substitutions are in place when the tiles appear.
        val initialLineup = teamlineRepository.loadForMatch(match.matchId)
        matchStateStore.syncForMatch(match.matchId, initialLineup)

        state = when (val result = updatesRepository.loadConfiguration()) {
            is MatchdayUpdatesLoadResult.Success -> {
                // The refresh runs on the IO dispatcher. The index is saved only when the refresh
                // returns something non-null that differs from the loaded one, yet Ready always
                // gets the refreshed value, even when it is null.
                val assetIndex = assetIndexRepository.loadIndex()
                val refreshedIndex = withContext(Dispatchers.IO) {
                    MatchdayAssetIndexRefresher.refresh(context, result.config, assetIndex, selectedKit)
                }
                if (refreshedIndex != null && refreshedIndex != assetIndex) {
                    assetIndexRepository.saveIndex(refreshedIndex)
                }
                MatchdayUpdatesUiState.Ready(
                    config = result.config,
                    sections = MatchdayActionGrouper.group(result.config),
                    assetIndex = refreshedIndex
                )
            }
            // A missing configuration and an invalid one both end up as the same error message on
            // screen.
            MatchdayUpdatesLoadResult.Missing,
            MatchdayUpdatesLoadResult.Invalid -> {
                MatchdayUpdatesUiState.ConfigurationError
            }
        }
    }

    LaunchedEffect(assetRevision) {
        // A revision of zero does nothing. If the screen is not Ready yet the effect also stops,
        // and the index is picked up instead by the refresh inside the load effect.
        if (assetRevision == 0) return@LaunchedEffect
        val ready = state as? MatchdayUpdatesUiState.Ready ?: return@LaunchedEffect
        val assetIndex = assetIndexRepository.loadIndex()
        val refreshedIndex = withContext(Dispatchers.IO) {
            MatchdayAssetIndexRefresher.refresh(context, ready.config, assetIndex, selectedKit)
        }
        if (refreshedIndex != null && refreshedIndex != assetIndex) {
            assetIndexRepository.saveIndex(refreshedIndex)
        }
        // Only the asset index is replaced; config and sections keep the values from the load.
        state = ready.copy(assetIndex = refreshedIndex)
    }

    // Restarts whenever state changes, so each refresh that writes a new Ready copy also triggers
    // a new warm-up for the current kit and match; Loading and error states skip it.
    LaunchedEffect(state, selectedKit, match.matchId) {
        val readyState = state as? MatchdayUpdatesUiState.Ready ?: return@LaunchedEffect
        withContext(Dispatchers.IO) {
            MatchdayAssetIndexRefresher.warmUp(context, readyState, match, selectedKit)
        }
    }

    // With a blank match id the lineup is not synced and no workflow is cleared.
    LaunchedEffect(teamline) {
        if (match.matchId.isBlank()) return@LaunchedEffect
        // The fingerprint is read before and after the sync. Workflows are cleared only when a
        // previous fingerprint existed, meaning non-empty, and the sync changed it. Example: A to
        // B clears all sessions, while the very first sync from an empty fingerprint does not.
        val previousFingerprint = matchStateStore.liveRoster.value.teamlineFingerprint
        matchStateStore.syncForMatch(match.matchId, teamline)
        val newFingerprint = matchStateStore.liveRoster.value.teamlineFingerprint
        if (previousFingerprint.isNotEmpty() && previousFingerprint != newFingerprint) {
            // This is read before dismissWorkflow, which sets activeSession to null. The snackbar
            // is shown only if the user was in the PREVIEWING or COMPLETING step.
            val wasPreviewing = activeSession?.let {
                it.lifecycle == MatchdayWorkflowLifecycle.PREVIEWING ||
                    it.lifecycle == MatchdayWorkflowLifecycle.COMPLETING
            } == true
            dismissWorkflow()
            sessionStore.clear()
            if (wasPreviewing) {
                scope.launch { snackbarHostState.showSnackbar("Workflow cleared due to lineup change.") }
            }
        }
    }

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("matchday_updates_screen"),
        bottomBar = {
            if (activeSession == null) {
                // The only entry point to the reset dialog, so the reset can be started only while
                // no workflow is open.
                MatchdayBottomBar(onSettingsClick, { showResetMatch = true })
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        containerColor = MatchdayColors.screenBackground
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
        // The content column scrolls inside a Box, so the workflow host below can be drawn over it
        // at full size.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MatchdayColors.screenBackground)
                .padding(innerPadding)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = MatchdayLayout.screenHorizontalPadding,
                    vertical = MatchdayLayout.screenVerticalPadding
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MatchdayLayout.contentSectionSpacing)
        ) {
            Text(
                text = "MATCHDAY UPDATES",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )

            // Tapping the score opens the correction dialog only while no workflow is open.
            MatchdayMatchSummary(
                homeTeam = match.homeTeam,
                awayTeam = match.awayTeam,
                homeScore = displayedHomeScore,
                awayScore = displayedAwayScore,
                competition = match.competition,
                venue = match.venue,
                onScoreClick = {
                    if (activeSession == null) showCorrectScore = true
                }
            )

            Button(
                onClick = onMatchLineupsClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("matchday_match_lineups")
            ) {
                Text("VIEW LINEUPS")
            }

            // The undo button is shown only when the match state store has at least one recorded
            // substitution.
            if (matchState.substitutionHistory.isNotEmpty()) {
                OutlinedButton(
                    onClick = { showUndoLastSub = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("matchday_undo_last_substitution")
                ) {
                    Text("UNDO LAST SUBSTITUTION")
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MatchdayLayout.kitSectionLabelSpacing)
            ) {
                MatchdaySectionHeading(title = "TODAY'S KIT")
                // The chosen kit is saved for this match at once. The asset index is refreshed
                // with the new kit only when the screen is Ready, and the result is written onto
                // the Ready state captured at the time of the click.
                KitSegmentedControl(selectedKit = selectedKit, onKitSelected = { kit ->
                    selectedKit = kit
                    kitSelectionRepository.saveForMatch(match.matchId, kit)
                    (state as? MatchdayUpdatesUiState.Ready)?.let { readyState ->
                        scope.launch {
                            val assetIndex = assetIndexRepository.loadIndex()
                            val refreshedIndex = withContext(Dispatchers.IO) {
                                MatchdayAssetIndexRefresher.refresh(context, readyState.config, assetIndex, kit)
                            }
                            if (refreshedIndex != null && refreshedIndex != assetIndex) {
                                assetIndexRepository.saveIndex(refreshedIndex)
                            }
                            state = readyState.copy(assetIndex = refreshedIndex)
                        }
                    }
                })
            }

            // Loading shows a spinner, ConfigurationError shows a message, and Ready draws one
            // section for each grouped section.
            when (val uiState = state) {
                MatchdayUpdatesUiState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(vertical = MatchdayLayout.contentSectionSpacing)
                    )
                }
                MatchdayUpdatesUiState.ConfigurationError -> {
                    Text(
                        text = "Matchday updates configuration could not be loaded.",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                is MatchdayUpdatesUiState.Ready -> {
                    // Tile states are worked out from the competition, the kit and the asset
                    // index, and a section with no resulting tiles is left out entirely, heading
                    // included.
                    uiState.sections.forEach { section ->
                        val tileStates: List<MatchdayActionTileState> =
                            MatchdayActionAvailability.resolveSectionTileStates(
                                section = section,
                                competition = match.competition,
                                selectedKit = selectedKit,
                                assetIndex = uiState.assetIndex,
                            )
                        if (tileStates.isNotEmpty()) {
                            // Taps on disabled tiles are ignored. A tap fetches or creates the
                            // session for that action, match and current lineup fingerprint, syncs
                            // its score transaction, stores it and shows it. Tiles whose ids are
                            // in completedActionIds are passed on as used.
                            MatchdayActionSection(
                                title = section.title,
                                tiles = tileStates,
                                onActionClick = { tile ->
                                    if (!tile.enabled) return@MatchdayActionSection
                                    val fp = MatchdayTeamlineFingerprint.of(teamline)
                                    val session = sessionStore.getOrCreate(tile.action, match.matchId, fp)
                                    val syncedSession = MatchdayWorkflowEngine.syncGoalScoreTransaction(
                                        session,
                                        matchStateStore
                                    )
                                    sessionStore.update(syncedSession)
                                    activeSession = syncedSession
                                },
                                usedActionIds = matchState.completedActionIds,
                                modifier = Modifier.padding(bottom = MatchdayLayout.kitSectionBottomSpacing)
                            )
                        }
                    }
                }
            }
        }

            // Drawn after the column inside the Box, so the workflow covers the action list while
            // a session is open. It receives the Ready state's asset index, or null while loading.
            activeSession?.let { session ->
                MatchdayWorkflowHost(
                    session,
                    match,
                    selectedKit,
                    (state as? MatchdayUpdatesUiState.Ready)?.assetIndex,
                    teamline,
                    matchStateStore,
                    displayedHomeScore,
                    displayedAwayScore,
                    { updated ->
                        sessionStore.update(updated)
                        // Each change from the workflow is written to the store before it is
                        // shown, as in updateWorkflowSession.
                        activeSession = updated
                    },
                    dismissWorkflow,
                    shareAndComplete,
                    shareError,
                    Modifier.fillMaxSize()
                )
            }
        }
    }

    // Blank team names are replaced with generic labels for the dialog only.
    if (showCorrectScore && activeSession == null) {
        MatchdayCorrectScoreDialog(
            homeTeam = match.homeTeam.takeIf { it.isNotBlank() } ?: "Home Team",
            awayTeam = match.awayTeam.takeIf { it.isNotBlank() } ?: "Away Team",
            homeScore = displayedHomeScore,
            awayScore = displayedAwayScore,
            onDismiss = { showCorrectScore = false },
            onSave = { h, a ->
                if (matchStateStore.setScores(h, a).isSuccess) {
                    showCorrectScore = false
                    true
                } else {
                    // Returning false when setScores fails leaves showCorrectScore set, so the
                    // dialog stays open with the entered values.
                    false
                }
            }
        )
    }

    if (showUndoLastSub && activeSession == null) {
        // Each pair of the latest substitution becomes two lines, and a blank name falls back to
        // the slot id. Example: blank names in slots 7 and 12 give "Player 7 back on" and "Player
        // 12 returned to substitutes". With no latest event the text is empty and only the
        // question is shown.
        val undoDetails = matchStateStore.latestSubstitutionEvent()?.pairs?.joinToString("\n") { pair ->
            val offName = pair.offDisplayName.ifBlank { "Player ${pair.offSlotId}" }
            val onName = pair.onDisplayName.ifBlank { "Player ${pair.onSlotId}" }
            "$offName back on\n$onName returned to substitutes"
        }.orEmpty()
        AlertDialog(
            onDismissRequest = { showUndoLastSub = false },
            title = { Text("Undo last substitution?") },
            text = {
                Text(
                    if (undoDetails.isBlank()) {
                        "Undo the last completed substitution?"
                    } else {
                        "Undo the last completed substitution?\n\n$undoDetails"
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUndoLastSub = false
                        matchStateStore.rollbackLastSubstitution().onSuccess {
                            // The rollback returns a Result: success shows a confirmation, and
                            // failure shows the error's message or a generic one when it has none.
                            scope.launch { snackbarHostState.showSnackbar("Substitution undone.") }
                        }.onFailure { err ->
                            scope.launch { snackbarHostState.showSnackbar(err.message ?: "Cannot undo.") }
                        }
                    },
                    modifier = Modifier.testTag("matchday_undo_sub_confirm")
                ) { Text("Undo") }
            },
            dismissButton = {
                TextButton(onClick = { showUndoLastSub = false }) { Text("Cancel") }
            }
        )
    }

    // A reset closes and clears all workflow sessions before resetting the match state store with
    // the current lineup, so no open session is left pointing at the score and substitutions that
    // were cleared.
    if (showResetMatch) {
        AlertDialog(
            onDismissRequest = { showResetMatch = false },
            title = { Text("Reset match?") },
            text = { Text("This clears the score, substitutions and completed updates for this match.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetMatch = false
                        dismissWorkflow()
                        sessionStore.clear()
                        matchStateStore.resetSession(match.matchId, teamlineRepository.current())
                        scope.launch { snackbarHostState.showSnackbar("Match reset.") }
                    }
                ) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { showResetMatch = false }) { Text("Cancel") }
            }
        )
    }
}
