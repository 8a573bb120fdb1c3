/*
 * Builds the app's whole UI shell: AppRoot creates each repository and state holder once, picks
 * the first screen from whether a package is installed, and switches between screens through local
 * Compose state. An import state machine takes priority over navigation. While importState is
 * anything but Idle, the progress, confirmation, success or failure screen replaces the current
 * screen, which comes back unchanged once the import returns to Idle. Three document pickers feed
 * zip package import, diagnostic PDF extraction and teamline PDF import, and each launches its
 * work in the composition's coroutine scope. runImportValidation and runImportInstall are suspend
 * helpers that run validator and importer work on the IO dispatcher and report every state change
 * back on the main dispatcher through callbacks.
 */
package uk.co.obralin.matchdaycompanion.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.obralin.matchdaycompanion.data.ActiveMatchRepository
import uk.co.obralin.matchdaycompanion.data.DebugOptionsPreferences
import uk.co.obralin.matchdaycompanion.data.ImportException
import uk.co.obralin.matchdaycompanion.data.ImportFailureReason
import uk.co.obralin.matchdaycompanion.data.ImportOutcome
import uk.co.obralin.matchdaycompanion.data.ImportProgress
import uk.co.obralin.matchdaycompanion.data.ImportProgressStep
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository
import uk.co.obralin.matchdaycompanion.data.ImportedDataResetManager
import uk.co.obralin.matchdaycompanion.data.InitialImportState
import uk.co.obralin.matchdaycompanion.data.InitialPackageImporter
import uk.co.obralin.matchdaycompanion.data.InitialPackageValidator
import uk.co.obralin.matchdaycompanion.data.MatchMetadataDiagnostics
import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository
import uk.co.obralin.matchdaycompanion.data.PackageImportUiPolicy
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.SetupFlowLogic
import uk.co.obralin.matchdaycompanion.data.ValidatedInitialPackage
import uk.co.obralin.matchdaycompanion.data.ZipImportTraceLogger
import uk.co.obralin.matchdaycompanion.data.isImportActive
import uk.co.obralin.matchdaycompanion.data.toProgressOrNull
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportStateHolder
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineImportUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideEditorStateHolder
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors
import uk.co.obralin.matchdaycompanion.ui.teamline.MatchLineupsScreen
import uk.co.obralin.matchdaycompanion.ui.teamline.PdfExtractionDiagnosticScreen
import uk.co.obralin.matchdaycompanion.ui.theme.CRFCMatchdayCompanionTheme

/**
 * Holds every piece of navigation and import state in Compose state. The content is chosen first
 * by importState and, only when that is Idle, by screen. The opt-in covers the experimental
 * Material 3 TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Each collaborator is wrapped in a remember with no keys, so recompositions reuse one
    // instance for as long as AppRoot stays in the composition.
    val packageValidator = remember { InitialPackageValidator(context) }
    val packageImporter = remember { InitialPackageImporter(context) }
    val assetIndexRepository = remember { ImportedAssetIndexRepository(context) }
    val activeMatchRepository = remember { ActiveMatchRepository(context) }
    val importedDataResetManager = remember { ImportedDataResetManager(context) }
    val nameOverrideRepository = remember { PlayerNameOverrideRepository(context) }
    // Both values are read once, on first composition. Later changes are tracked through
    // installedState and activeMatchState, never by reading these again.
    val hasInstalledPackage = remember { assetIndexRepository.hasInstalledPackage() }
    val initialActiveMatch = remember { activeMatchRepository.loadActiveMatch() }
    // Because screenState is saveable, the mapping from the installed flag to Home or InitialSetup
    // only applies when there is no saved value; after recreation the restored screen wins.
    val screenState = rememberSaveable {
        mutableStateOf(
            when (SetupFlowLogic.resolveInitialScreen(hasInstalledPackage)) {
                SetupFlowLogic.InitialScreen.HOME -> AppScreen.Home
                SetupFlowLogic.InitialScreen.INITIAL_SETUP -> AppScreen.InitialSetup
            },
        )
    }
    var screen by screenState
    // Kept as a MutableState holder so that pickZipPackage, confirmImport and confirmReset can
    // write it from their coroutines.
    val installedState = rememberSaveable { mutableStateOf(hasInstalledPackage) }
    // Uses plain remember, not rememberSaveable, so after recreation the active match is loaded
    // again from the repository instead of being restored.
    val activeMatchState = remember { mutableStateOf(initialActiveMatch) }
    var activeMatch by activeMatchState
    // Bumped after an import; screens that read them reload their configuration or assets.
    val configRevision = remember { mutableStateOf(0) }
    // Both revision counters are passed as holders rather than values, which lets the import
    // helpers write them while HomeScreen receives only their current values.
    val assetRevision = remember { mutableStateOf(0) }
    // The holder is handed to the coroutine helpers and importState delegates to it, so a write
    // from either side recomposes the same branch of the content below.
    val importStateHolder = remember { mutableStateOf<InitialImportState>(InitialImportState.Idle) }
    var importState by importStateHolder
    // Keeps a package that has been validated but not yet installed, between validation and the
    // user's decision. cancelImport discards it through the importer, and confirm clears it before
    // installing.
    val validatedPackageState = remember { mutableStateOf<ValidatedInitialPackage?>(null) }
    var validatedPackage by validatedPackageState
    // Drives only the diagnostic screen. It is reset to Idle on entering or leaving that screen
    // and when debug options are turned off.
    val pdfExtractionStateHolder = remember {
        mutableStateOf<PdfExtractionUiState>(PdfExtractionUiState.Idle)
    }
    var pdfExtractionState by pdfExtractionStateHolder
    val pdfIntakeService = remember { TeamlinePdfIntakeService(context) }
    val teamlineRepository = remember { MatchdayTeamlineRepository(context) }
    // One holder for the whole AppRoot lifetime. Its state flow drives MatchLineupsScreen and the
    // lineup back button.
    val teamlineImportStateHolder = remember {
        TeamlineImportStateHolder(
            intakeService = pdfIntakeService,
            repository = teamlineRepository,
            nameOverrides = nameOverrideRepository,
        )
    }
    // The editor holder's isDirty and validationMessage are read straight off the object.
    // sideEditorUiRefresh is bumped after each call that may change them, so those reads run
    // again.
    val sideEditorStateHolder = remember { TeamlineSideEditorStateHolder(teamlineRepository) }
    // collectAsState subscribes for as long as AppRoot is composed, and every new value recomposes
    // the readers.
    val teamlineImportState by teamlineImportStateHolder.state.collectAsState()
    val activeTeamline by teamlineRepository.teamline.collectAsState()
    // A null editingSide means no side is open in the editor; the MatchLineups app bar is shown
    // only in that case.
    var editingSide by remember { mutableStateOf<TeamlineSideDraft?>(null) }
    var sideEditorUiRefresh by remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Computed again on every composition from the current importState. It gates startZipPick, the
    // back handler, the top bar and Retry.
    val isImportActive = importState.isImportActive()

    // Zip import picker. A dismissed picker returns null and drops the import back to Idle, which
    // shows whatever screen was open before.
    val zipPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            importState = InitialImportState.Idle
        } else {
            // The receipt is logged before any work starts, so the trace begins even if
            // preparation fails straight away.
            ZipImportTraceLogger.logImportActionReceived(
                packageUri = uri.toString(),
                applicationPackage = context.packageName,
                buildType = "release",
            )
            // Set synchronously in the callback so that the progress screen appears before the
            // coroutine gets its first turn.
            importState = InitialImportState.PreparingPackage
            // Runs in the composition scope, so the work is cancelled if AppRoot leaves the
            // composition.
            coroutineScope.launch {
                // A match package is held in validatedPackage until the user confirms or cancels;
                // any other package is installed straight away.
                pickZipPackage(
                    zipUri = uri,
                    packageValidator = packageValidator,
                    packageImporter = packageImporter,
                    importState = importStateHolder,
                    pendingImport = validatedPackageState,
                    hasInstalledPackage = installedState,
                    playerNameOverrideRepository = nameOverrideRepository,
                    configRevision = configRevision,
                    assetRevision = assetRevision,
                )
            }
        }
    }

    // Picker for the diagnostic screen only. A cancelled pick returns the diagnostic state to
    // Idle.
    val pdfPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            pdfExtractionState = PdfExtractionUiState.Idle
        } else {
            // Extracting is shown at once, before the coroutine starts the actual extraction.
            pdfExtractionState = PdfExtractionUiState.Extracting
            coroutineScope.launch {
                extractPdf(pdfIntakeService, uri, nameOverrideRepository, pdfExtractionStateHolder)
            }
        }
    }

    // Teamline PDF picker. The activeMatchState holder is passed rather than the match value, so
    // the helper can read whatever match is current when it runs.
    val teamlinePdfPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            teamlineImportStateHolder.onPickerCancelled()
        } else {
            coroutineScope.launch {
                pickTeamlinePdf(teamlineImportStateHolder, uri, activeMatchState)
            }
        }
    }

    // Does nothing while an import is active, so a second picker cannot open over a running
    // import. Setting FilePickerOpen first swaps the content to the progress screen behind the
    // picker.
    val startZipPick: () -> Unit = {
        if (!isImportActive) {
            importState = InitialImportState.FilePickerOpen
            // OpenDocument filters the picker by MIME type. The array holds only the zip type.
            zipPickerLauncher.launch(arrayOf("application/zip"))
        }
    }

    // Handed to confirmImport so the match can be re-read from storage after an install. The
    // refreshed value is logged for diagnostics.
    val reloadActiveMatch: () -> Unit = {
        activeMatch = activeMatchRepository.loadActiveMatch()
        MatchMetadataDiagnostics.logUiActiveMatchRefreshed(activeMatch)
    }

    // Frees the held package through the importer before clearing it, then returns to Idle so the
    // previous screen comes back.
    val cancelImport: () -> Unit = {
        validatedPackage?.let(packageImporter::discard)
        validatedPackage = null
        importState = InitialImportState.Idle
    }

    // Registered only while an import is active, and it is enabled the whole time. Back is
    // therefore swallowed during the progress states and only acts on the confirmation screen,
    // where it cancels.
    if (isImportActive) {
        BackHandler(enabled = true) {
            if (importState is InitialImportState.AwaitingConfirmation) {
                cancelImport()
            }
        }
    }

    // Home showing a match uses a full-bleed layout: no top bar, the matchday background colour
    // and no scaffold padding.
    val homeWithMatch = screen == AppScreen.Home && activeMatch != null

    CRFCMatchdayCompanionTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                if (!homeWithMatch && !isImportActive) {
                    // Only these four screens get an app bar. Home and InitialSetup fall into the
                    // else branch and show none.
                    when (screen) {
                        AppScreen.PdfExtractionDiagnostic,
                        AppScreen.MatchLineups,
                        AppScreen.ResetConfirmation,
                        AppScreen.Settings,
                        -> {
                            // No app bar while a lineup side is being edited.
                            if (screen != AppScreen.MatchLineups || editingSide == null) {
                                // Reached for the listed screens, except MatchLineups while a side
                                // draft is open.
                                TopAppBar(
                                    title = {
                                        Text(
                                            when (screen) {
                                                // ResetConfirmation and Settings both fall through
                                                // to the Settings title.
                                                AppScreen.PdfExtractionDiagnostic -> "PDF Diagnostic"
                                                AppScreen.MatchLineups -> "Match Lineups"
                                                else -> "Settings"
                                            },
                                        )
                                    },
                                    navigationIcon = {
                                        TextButton(
                                            onClick = {
                                                when (screen) {
                                                    // Leaving the diagnostic screen clears its
                                                    // extraction state, so the next visit starts from
                                                    // Idle.
                                                    AppScreen.PdfExtractionDiagnostic -> {
                                                        pdfExtractionState = PdfExtractionUiState.Idle
                                                        screen = AppScreen.Settings
                                                    }
                                                    AppScreen.MatchLineups -> {
                                                        // While the teamline import is Applying, Extracting
                                                        // or Parsing, back is ignored so the screen is not
                                                        // left mid-operation.
                                                        val importBusy = teamlineImportState == TeamlineImportUiState.Applying ||
                                                            teamlineImportState == TeamlineImportUiState.Extracting ||
                                                            teamlineImportState == TeamlineImportUiState.Parsing
                                                        if (importBusy) return@TextButton
                                                        // During Reviewing, back only cancels the review and
                                                        // stays on MatchLineups. In any other state it
                                                        // resets the holder and returns Home.
                                                        if (teamlineImportState is TeamlineImportUiState.Reviewing) {
                                                            teamlineImportStateHolder.cancelReview()
                                                        } else {
                                                            teamlineImportStateHolder.reset()
                                                            screen = AppScreen.Home
                                                        }
                                                    }
                                                    // Reset confirmation goes back to Settings.
                                                    // Settings, the only other screen reaching the else
                                                    // branch, goes Home.
                                                    AppScreen.ResetConfirmation -> screen = AppScreen.Settings
                                                    else -> screen = AppScreen.Home
                                                }
                                            },
                                            content = ComposableSingletonsAppRootKt.backLabel,
                                        )
                                    },
                                )
                            }
                        }
                        else -> Unit
                    }
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
            containerColor = if (homeWithMatch) MatchdayColors.screenBackground else MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            when (val state = importState) {
                // Normal navigation is shown only while no import is in progress.
                InitialImportState.Idle -> when (screen) {
                    AppScreen.InitialSetup -> InitialSetupScreen(
                        onChooseZip = startZipPick,
                        importEnabled = true,
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize(),
                    )
                    // Home receives the revision counters' current values. Opening lineups loads
                    // the teamline for the active match and resets the import holder before
                    // switching screens. With no active match the click does nothing.
                    AppScreen.Home -> HomeScreen(
                        activeMatch = activeMatch,
                        configRevision = configRevision.value,
                        assetRevision = assetRevision.value,
                        onImportPackageClick = startZipPick,
                        onSettingsClick = {
                            screen = AppScreen.Settings
                        },
                        onMatchLineupsClick = {
                            activeMatch?.let { match ->
                                teamlineRepository.loadForMatch(match.matchId)
                                teamlineImportStateHolder.reset()
                                screen = AppScreen.MatchLineups
                            }
                        },
                        modifier = if (homeWithMatch) {
                            // Full-bleed case: innerPadding is skipped because no top bar is
                            // shown.
                            Modifier.fillMaxSize()
                        } else {
                            Modifier
                                .padding(innerPadding)
                                .fillMaxSize()
                        },
                    )
                    // These remembers live inside the Settings branch. They are dropped when
                    // Settings leaves and created again on the next visit, so the toggle is
                    // re-read from preferences each time.
                    AppScreen.Settings -> {
                        val debugPreferences = remember { DebugOptionsPreferences(context) }
                        var debugOptionsEnabled by remember {
                            mutableStateOf(debugPreferences.isEnabled())
                        }
                        SettingsScreen(
                            onImportPackageClick = startZipPick,
                            onResetImportedDataClick = {
                                screen = AppScreen.ResetConfirmation
                            },
                            onPdfExtractionDiagnosticClick = {
                                pdfExtractionState = PdfExtractionUiState.Idle
                                screen = AppScreen.PdfExtractionDiagnostic
                            },
                            debugOptionsEnabled = debugOptionsEnabled,
                            onDebugOptionsEnabledChange = { enabled ->
                                debugPreferences.setEnabled(enabled)
                                debugOptionsEnabled = enabled
                                if (!enabled) {
                                    // Turning debug options off also clears any diagnostic
                                    // extraction result.
                                    pdfExtractionState = PdfExtractionUiState.Idle
                                }
                            },
                            importEnabled = true,
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    // The PDF chooser and the close action both reset the extraction state first.
                    // Selecting marks the picker as open until its callback sets Extracting or
                    // Idle.
                    AppScreen.PdfExtractionDiagnostic -> {
                        PdfExtractionDiagnosticScreen(
                            state = pdfExtractionState,
                            onSelectPdfClick = {
                                pdfExtractionState = PdfExtractionUiState.Selecting
                                pdfPickerLauncher.launch(arrayOf("application/pdf"))
                            },
                            onCloseClick = {
                                pdfExtractionState = PdfExtractionUiState.Idle
                                screen = AppScreen.Settings
                            },
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    // The lineups screen gets the teamline import state, the editor draft and the
                    // editor holder's current flags. Its editor and import callbacks all go
                    // through the holders above.
                    AppScreen.MatchLineups -> {
                        // Read so that editor changes trigger recomposition.
                        sideEditorUiRefresh
                        MatchLineupsScreen(
                            match = activeMatch,
                            teamline = activeTeamline,
                            importState = teamlineImportState,
                            editorDraft = editingSide,
                            editorDirty = sideEditorStateHolder.isDirty,
                            editorValidationMessage = sideEditorStateHolder.validationMessage,
                            onImportTeamsClick = {
                                if (activeMatch != null) {
                                    // Any open edit is dropped before a new teamline import
                                    // starts, so the import's result cannot be mixed with an
                                    // unsaved draft.
                                    sideEditorStateHolder.cancel()
                                    editingSide = null
                                    teamlineImportStateHolder.beginSelecting()
                                    teamlinePdfPickerLauncher.launch(arrayOf("application/pdf"))
                                }
                            },
                            onEditSide = { side ->
                                activeMatch?.matchId?.let { matchId ->
                                    editingSide = sideEditorStateHolder.begin(side, matchId)
                                    // Bumped so the freshly begun editor's flags are read again.
                                    sideEditorUiRefresh++
                                }
                            },
                            onClearSide = { side ->
                                activeMatch?.matchId?.let { matchId ->
                                    val cleared = teamlineRepository.clearSideAtomic(matchId, side)
                                    // The snackbar is shown from a coroutine so the click handler
                                    // returns at once.
                                    coroutineScope.launch {
                                        showTeamClearedSnackbar(cleared, side, snackbarHostState)
                                    }
                                }
                            },
                            onEditorDraftChange = { draft ->
                                sideEditorStateHolder.updateDraft(draft)
                                editingSide = draft
                                sideEditorUiRefresh++
                            },
                            onEditorDone = {
                                val saveResult = sideEditorStateHolder.save()
                                sideEditorUiRefresh++
                                if (saveResult.isSuccess) {
                                    // The editor closes only on a successful save. On failure the
                                    // draft stays open, and the bump above still refreshes its
                                    // flags.
                                    editingSide = null
                                    coroutineScope.launch {
                                        showTeamlineSavedSnackbar(snackbarHostState)
                                    }
                                }
                            },
                            onEditorCancel = {
                                sideEditorStateHolder.cancel()
                                editingSide = null
                                sideEditorUiRefresh++
                            },
                            onCommitSideDraft = { draft ->
                                val updated = teamlineRepository.updateSide(draft.matchId, draft)
                                // A failed save keeps the editor open with the draft.
                                if (updated.isSuccess) {
                                    // This path writes through the repository directly, not the
                                    // editor holder, then cancels the holder to drop its draft. A
                                    // failed write leaves both in place.
                                    sideEditorStateHolder.cancel()
                                    editingSide = null
                                }
                                sideEditorUiRefresh++
                                coroutineScope.launch {
                                    // The snackbar reports the result whether the write succeeded
                                    // or failed.
                                    showTeamlineSaveResultSnackbar(updated, snackbarHostState)
                                }
                            },
                            onCancelReview = { teamlineImportStateHolder.cancelReview() },
                            onApplyReview = {
                                activeMatch?.matchId?.let { matchId ->
                                    coroutineScope.launch {
                                        // The match id is captured when the user taps, and apply
                                        // runs in the composition scope.
                                        applyReviewedTeamline(teamlineImportStateHolder, matchId)
                                    }
                                }
                            },
                            onDismissFailure = { teamlineImportStateHolder.dismissFailure() },
                            onAppliedConsumed = {
                                sideEditorStateHolder.cancel()
                                editingSide = null
                                teamlineImportStateHolder.acknowledgeApplied()
                            },
                            onAppliedMessage = { message ->
                                coroutineScope.launch {
                                    // Messages reported after applying are queued on the shared
                                    // snackbar host.
                                    showSnackbarMessage(snackbarHostState, message)
                                }
                            },
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    // Any exception thrown by confirmReset is caught and shown as a snackbar.
                    // Because the screen change happens inside confirmReset, a failure leaves the
                    // user here.
                    AppScreen.ResetConfirmation -> ResetConfirmationScreen(
                        onConfirm = {
                            coroutineScope.launch {
                                // Teamlines are cleared and the import holder is reset before
                                // switching screens, so nothing from the deleted data shows on
                                // InitialSetup. A reset that throws stays on this screen.
                                runCatching {
                                    // confirmReset gets the holders themselves, not their values,
                                    // so it can clear the match, installed flag, import state and
                                    // screen together.
                                    confirmReset(
                                        resetManager = importedDataResetManager,
                                        teamlineRepository = teamlineRepository,
                                        teamlineImportHolder = teamlineImportStateHolder,
                                        hasInstalledPackage = installedState,
                                        activeMatch = activeMatchState,
                                        importState = importStateHolder,
                                        currentScreen = screenState,
                                    )
                                }.onFailure { showSnackbarMessage(snackbarHostState, "Could not reset imported data") }
                            }
                        },
                        onBackSettings = { screen = AppScreen.Settings },
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize(),
                    )
                }
                // Every in-progress state shares one progress screen. When toProgressOrNull gives
                // null, the screen shows the preparing-package step.
                InitialImportState.FilePickerOpen,
                InitialImportState.PreparingPackage,
                is InitialImportState.ReadingManifest,
                is InitialImportState.InspectingPackage,
                is InitialImportState.ValidatingPackage,
                is InitialImportState.Installing,
                is InitialImportState.Finalising,
                -> ImportPackageProgressScreen(
                    progress = state.toProgressOrNull() ?: ImportProgress(ImportProgressStep.PREPARING_PACKAGE),
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                )
                is InitialImportState.AwaitingConfirmation -> ImportPackageConfirmationScreen(
                    details = state.details,
                    onCancel = cancelImport,
                    onConfirm = {
                        val vp = validatedPackage ?: return@ImportPackageConfirmationScreen
                        validatedPackage = null
                        coroutineScope.launch {
                            // validatedPackage is read and cleared before the launch, so a second
                            // tap on Confirm finds null and returns without starting a second
                            // install.
                            confirmImport(
                                validated = vp,
                                packageImporter = packageImporter,
                                importState = importStateHolder,
                                hasInstalledPackage = installedState,
                                playerNameOverrideRepository = nameOverrideRepository,
                                reloadActiveMatch = reloadActiveMatch,
                                configRevision = configRevision,
                                assetRevision = assetRevision,
                            )
                        }
                    },
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                )
                is InitialImportState.Success -> ImportPackageSuccessScreen(
                    result = state.result,
                    onContinue = {
                        importState = InitialImportState.Idle
                        screen = AppScreen.Home
                    },
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                )
                is InitialImportState.Failure -> ImportPackageFailedScreen(
                    message = state.message,
                    copyDiagnosticText = state.copyDiagnostic,
                    packageInfo = state.packageInfo,
                    onRetry = {
                        if (!isImportActive) {
                            // Retry clears the failure first and then reopens the picker.
                            // startZipPick uses the isImportActive value from this same
                            // composition, which was false, so the picker opens.
                            importState = InitialImportState.Idle
                            startZipPick()
                        }
                    },
                    onReturnHome = {
                        importState = InitialImportState.Idle
                        screen = AppScreen.Home
                    },
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                )
            }
        }
    }
}

/**
 * Publishes PreparingPackage, validates the zip on IO, then publishes ReadingManifest. On failure
 * it publishes Failure and returns null. Otherwise it publishes InspectingPackage and then
 * ValidatingPackage back to back and returns the package. Every step after PreparingPackage is
 * published only once validate has finished, so those states follow one another quickly rather
 * than tracking live work.
 */
internal suspend fun runImportValidation(
    zipUri: Uri,
    packageValidator: InitialPackageValidator,
    onStateChange: (InitialImportState) -> Unit,
): ValidatedInitialPackage? {
    // Main.immediate runs the callback without re-dispatching when the caller is already on the
    // main thread. In every case the state write happens on main.
    suspend fun updateState(state: InitialImportState) {
        withContext(Dispatchers.Main.immediate) {
            onStateChange(state)
        }
    }

    updateState(InitialImportState.PreparingPackage)
    // The blocking zip validation runs on the IO dispatcher, and its Result is handed back to this
    // coroutine.
    val validationResult = withContext(Dispatchers.IO) {
        packageValidator.validate(zipUri)
    }
    updateState(InitialImportState.ReadingManifest(ImportProgress(ImportProgressStep.READING_MANIFEST)))
    // The user message is the ImportException's own message when it has one. Any other error type,
    // or a null message, falls back to the generic could-not-read reason; an IOException, for
    // example, gets that generic text.
    validationResult.onFailure { error ->
        val message = (error as? ImportException)?.message
            ?: ImportFailureReason.COULD_NOT_READ_PACKAGE.message
        // The copyable diagnostic prefers whatever the trace logger has collected and falls back
        // to the user message.
        val diagnosticText = ZipImportTraceLogger.peekCopyDiagnostic()
            ?: message
        ZipImportTraceLogger.logErrorPresentedToUser(message, error)
        updateState(
            InitialImportState.Failure(
                message = message,
                rawEntryName = (error as? ImportException)?.rawEntryName,
                copyDiagnostic = diagnosticText,
            ),
        )
        // A null return tells the caller that the Failure state has already been published.
        return null
    }
    // Only reached after a successful result, so getOrThrow returns the package here.
    val vp = validationResult.getOrThrow()
    val packageInfo = vp.plan.manifest.packageInfo
    // filesTotal comes from the plan's count of installable files, so the progress screen can show
    // the total before installing starts.
    updateState(
        InitialImportState.InspectingPackage(
            ImportProgress(
                ImportProgressStep.INSPECTING_PACKAGE,
                filesTotal = vp.plan.installableFileCount,
                packageInfo = packageInfo,
            ),
        ),
    )
    updateState(
        InitialImportState.ValidatingPackage(
            ImportProgress(
                ImportProgressStep.VALIDATING,
                filesTotal = vp.plan.installableFileCount,
                packageInfo = packageInfo,
            ),
        ),
    )
    return vp
}

/**
 * Publishes Installing, runs the install on IO while reporting each progress tick, and then
 * publishes Success or Failure. On success it marks the package as installed and runs the refresh
 * callback before Success is shown.
 */
internal suspend fun runImportInstall(
    validated: ValidatedInitialPackage,
    packageImporter: InitialPackageImporter,
    setImportState: (InitialImportState) -> Unit,
    setHasInstalledPackage: () -> Unit,
    postImportInvalidate: (PackageImportUiPolicy.Refresh) -> Unit,
) {
    suspend fun updateState(state: InitialImportState) {
        withContext(Dispatchers.Main.immediate) {
            setImportState(state)
        }
    }

    // Captured once and attached to every progress state and to a failure, so each screen can name
    // the package.
    val info = validated.plan.manifest.packageInfo
    updateState(
        InitialImportState.Installing(
            ImportProgress(
                ImportProgressStep.OPENING_PACKAGE,
                filesTotal = validated.plan.installableFileCount,
                packageInfo = info,
            ),
        ),
    )
    // Each onProgress tick goes through updateState, so progress written from inside the IO work
    // still lands on the main thread.
    val installResult = withContext(Dispatchers.IO) {
        packageImporter.install(
            validatedPackage = validated,
            onProgress = { progress ->
                updateState(
                    InitialImportState.Installing(
                        ImportProgress(
                            step = progress.step,
                            filesCompleted = progress.filesCompleted,
                            filesTotal = progress.filesTotal,
                            packageInfo = info,
                        ),
                    ),
                )
            },
        )
    }
    when (installResult) {
        is ImportOutcome.Success -> {
            // Called on the caller's dispatcher after IO returns. Unlike the other callbacks, it
            // is not moved to main here.
            setHasInstalledPackage()
            withContext(Dispatchers.Main.immediate) {
                // The refresh policy is derived from the plan and applied on main before Success
                // is published, so whatever it invalidates is done before the success screen
                // appears.
                postImportInvalidate(PackageImportUiPolicy.refreshAfterSuccess(validated.plan))
            }
            updateState(
                InitialImportState.Success(installResult.result),
            )
        }
        is ImportOutcome.Failure -> {
            // Same diagnostic fallback as validation: the trace logger's text first, then the
            // outcome's message.
            val diagnosticText = ZipImportTraceLogger.peekCopyDiagnostic()
                ?: installResult.message
            // The failure outcome carries only a message, so it is wrapped in a new Exception for
            // the logger.
            ZipImportTraceLogger.logErrorPresentedToUser(
                installResult.message,
                Exception(installResult.message),
            )
            // Unlike a validation failure, this one carries packageInfo, so the failure screen can
            // show which package failed to install.
            updateState(
                InitialImportState.Failure(
                    message = installResult.message,
                    rawEntryName = installResult.rawEntryName,
                    copyDiagnostic = diagnosticText,
                    packageInfo = info,
                ),
            )
        }
    }
}
