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
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideDraft
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSideEditorStateHolder
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PdfExtractionUiState
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.TeamlinePdfIntakeService
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors
import uk.co.obralin.matchdaycompanion.ui.teamline.MatchLineupsScreen
import uk.co.obralin.matchdaycompanion.ui.teamline.PdfExtractionDiagnosticScreen
import uk.co.obralin.matchdaycompanion.ui.theme.CRFCMatchdayCompanionTheme

/**
 * Root composable that owns app navigation and the package import flow. Whenever importState is
 * not Idle, the import screens replace the content chosen by `screen`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val packageValidator = remember { InitialPackageValidator(context) }
    val packageImporter = remember { InitialPackageImporter(context) }
    val assetIndexRepository = remember { ImportedAssetIndexRepository(context) }
    val activeMatchRepository = remember { ActiveMatchRepository(context) }
    val importedDataResetManager = remember { ImportedDataResetManager(context) }
    val nameOverrideRepository = remember { PlayerNameOverrideRepository(context) }
    // Read once per composition lifetime. It only decides the starting screen; later installs and
    // resets change `screen` directly rather than this value.
    val hasInstalledPackage = remember { assetIndexRepository.hasInstalledPackage() }
    val initialActiveMatch = remember { activeMatchRepository.loadActiveMatch() }
    // Saveable, so the screen survives activity recreation. The initial resolution only applies on
    // first composition.
    var screen by rememberSaveable {
        mutableStateOf(
            when (SetupFlowLogic.resolveInitialScreen(hasInstalledPackage)) {
                SetupFlowLogic.InitialScreen.HOME -> AppScreen.Home
                SetupFlowLogic.InitialScreen.INITIAL_SETUP -> AppScreen.InitialSetup
            },
        )
    }
    var installed by rememberSaveable { mutableStateOf(hasInstalledPackage) }
    // Plain remember, so after recreation this is reloaded from the repository instead of
    // restored.
    var activeMatch by remember { mutableStateOf(initialActiveMatch) }
    var homeRefreshKey by remember { mutableStateOf(0) }
    var lineupsRefreshKey by remember { mutableStateOf(0) }
    var importState by remember { mutableStateOf<InitialImportState>(InitialImportState.Idle) }
    var validatedPackage by remember { mutableStateOf<ValidatedInitialPackage?>(null) }
    var pdfExtractionState by remember {
        mutableStateOf<PdfExtractionUiState>(PdfExtractionUiState.Idle)
    }
    val pdfIntakeService = remember { TeamlinePdfIntakeService(context) }
    val teamlineRepository = remember { MatchdayTeamlineRepository(context) }
    val teamlineImportStateHolder = remember {
        TeamlineImportStateHolder(
            pdfIntake = pdfIntakeService,
            repository = teamlineRepository,
            overrideResolver = nameOverrideRepository,
        )
    }
    val sideEditorStateHolder = remember { TeamlineSideEditorStateHolder(teamlineRepository) }
    val teamlineImportState by teamlineImportStateHolder.state.collectAsState()
    val activeTeamline by teamlineRepository.teamline.collectAsState()
    var editingSide by remember { mutableStateOf<TeamlineSideDraft?>(null) }
    var sideEditorUiRefresh by remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Derived on every recomposition, so callbacks created in this pass see the value from this
    // pass.
    val isImportActive = isImportActive(importState)

    val zipPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            // A cancelled picker must return to Idle. Otherwise FilePickerOpen would keep the
            // progress screen up with nothing running.
            importState = InitialImportState.Idle
        } else {
            ZipImportTraceLogger.logImportActionReceived(
                selectedZipContentUriText = uri.toString(),
                appPackageName = context.packageName,
                buildFlavor = "release",
            )
            // Set before the coroutine starts so the progress screen appears in the same frame as
            // the picker result.
            importState = InitialImportState.PreparingPackage
            coroutineScope.launch {
                val vp = runImportValidation(
                    zipUri = uri,
                    packageValidator = packageValidator,
                    onStateChange = { importState = it },
                )
                // A null result means runImportValidation has already published a Failure state,
                // so nothing more is done here.
                if (vp != null) {
                    // Held until the user confirms or cancels. cancelImport discards it, and
                    // confirm hands it to the installer.
                    validatedPackage = vp
                    importState = InitialImportState.AwaitingConfirmation(
                        PackageImportUiPolicy.confirmationDetails(vp.plan, replaceExisting = false),
                    )
                }
            }
        }
    }

    val pdfPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            pdfExtractionState = PdfExtractionUiState.Idle
        } else {
            pdfExtractionState = PdfExtractionUiState.Extracting
            coroutineScope.launch {
                val previewResult = pdfIntakeService.extract(uri, nameOverrideRepository)
                // Any failure without a message gets the generic text, so Failure always carries
                // something to display.
                pdfExtractionState = previewResult.fold(
                    onSuccess = { PdfExtractionUiState.Success(it) },
                    onFailure = { error ->
                        PdfExtractionUiState.Failure(
                            error.message ?: "Could not extract readable text from this PDF.",
                        )
                    },
                )
            }
        }
    }

    val teamlinePdfPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) {
            // The holder left its selecting state when the picker opened, so it has to be told the
            // pick was abandoned.
            teamlineImportStateHolder.onPickerCancelled()
        } else {
            coroutineScope.launch {
                // activeMatch is read when the picker returns, not when it was opened.
                teamlineImportStateHolder.importChosenPdf(
                    uri = uri,
                    matchInfo = activeMatch,
                )
            }
        }
    }

    // Ignored while an import is running so a second picker cannot start a parallel import.
    // FilePickerOpen is set first so the import screens cover the UI while the picker is shown.
    val startZipPick: () -> Unit = {
        if (!isImportActive) {
            importState = InitialImportState.FilePickerOpen
            zipPickerLauncher.launch(arrayOf("application/zip"))
        }
    }

    val reloadActiveMatch: () -> Unit = {
        activeMatch = activeMatchRepository.loadActiveMatch()
        MatchMetadataDiagnostics.logUiActiveMatchRefreshed(activeMatch)
    }

    // Discard must run before the reference is cleared. Otherwise the validated package would
    // never be passed to discard.
    val cancelImport: () -> Unit = {
        validatedPackage?.let(packageImporter::discard)
        validatedPackage = null
        importState = InitialImportState.Idle
    }

    // The handler is only registered during an import. It consumes Back in every active state, but
    // only the confirmation step reacts, so Back does nothing while validation or installation is
    // in progress.
    if (isImportActive) {
        BackHandler(enabled = true) {
            if (importState is InitialImportState.AwaitingConfirmation) {
                cancelImport()
            }
        }
    }

    // On Home with a match there is no top bar and no inner padding, and the matchday background
    // is used, so the home screen draws edge to edge.
    val homeWithMatch = screen == AppScreen.Home && activeMatch != null

    CRFCMatchdayCompanionTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                if (!homeWithMatch && !isImportActive) {
                    // Only these screens get a top bar. Home and InitialSetup draw their own
                    // chrome.
                    when (screen) {
                        AppScreen.PdfExtractionDiagnostic,
                        AppScreen.MatchLineups,
                        AppScreen.ResetConfirmation,
                        AppScreen.Settings,
                        -> {
                            // No app bar while a lineup side is being edited.
                            if (screen != AppScreen.MatchLineups || editingSide == null) {
                                TopAppBar(
                                    title = {
                                        Text(
                                            when (screen) {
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
                                                    AppScreen.PdfExtractionDiagnostic -> {
                                                        pdfExtractionState = PdfExtractionUiState.Idle
                                                        screen = AppScreen.Settings
                                                    }
                                                    AppScreen.MatchLineups -> {
                                                        // Back is swallowed while the lineup import is
                                                        // extracting, parsing or applying, so the running
                                                        // work is not orphaned.
                                                        val importBusy = teamlineImportState == TeamlineImportUiState.Applying ||
                                                            teamlineImportState == TeamlineImportUiState.Extracting ||
                                                            teamlineImportState == TeamlineImportUiState.Parsing
                                                        if (importBusy) return@TextButton
                                                        // During review, Back only cancels the review and
                                                        // stays on this screen. A second Back then leaves.
                                                        if (teamlineImportState is TeamlineImportUiState.Reviewing) {
                                                            teamlineImportStateHolder.cancelReview()
                                                        } else {
                                                            // The holder is reset before leaving so the next
                                                            // visit to lineups starts without a stale result.
                                                            teamlineImportStateHolder.reset()
                                                            screen = AppScreen.Home
                                                        }
                                                    }
                                                    AppScreen.ResetConfirmation -> screen = AppScreen.Settings
                                                    else -> screen = AppScreen.Home
                                                }
                                            },
                                        ) {
                                            Text("Back")
                                        }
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
                // importState is checked first. `screen` only matters while no import is in
                // progress.
                InitialImportState.Idle -> when (screen) {
                    AppScreen.InitialSetup -> InitialSetupScreen(
                        onChooseZip = startZipPick,
                        true,
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize(),
                    )
                    AppScreen.Home -> HomeScreen(
                        activeMatch = activeMatch,
                        libraryRefreshKey = homeRefreshKey,
                        matchListRefreshKey = lineupsRefreshKey,
                        startZipPick,
                        onSettingsClick = {
                            screen = AppScreen.Settings
                        },
                        onMatchLineupsClick = {
                            activeMatch?.let { match ->
                                teamlineRepository.loadForMatch(match.matchId)
                                // Resetting here means a result from an earlier visit or another
                                // match is never shown for the newly loaded teamline.
                                teamlineImportStateHolder.reset()
                                screen = AppScreen.MatchLineups
                            }
                        },
                        modifier = if (homeWithMatch) {
                            Modifier.fillMaxSize()
                        } else {
                            Modifier
                                .padding(innerPadding)
                                .fillMaxSize()
                        },
                    )
                    AppScreen.Settings -> {
                        // Remembered inside this branch, so the preference is re-read each time
                        // Settings is entered. Leaving the branch drops the remembered values.
                        val debugPreferences = remember { DebugOptionsPreferences(context) }
                        var debugOptionsEnabled by remember {
                            mutableStateOf(debugPreferences.isEnabled)
                        }
                        SettingsScreen(
                            onAddOrReplaceData = startZipPick,
                            onDeleteApplicationData = {
                                screen = AppScreen.ResetConfirmation
                            },
                            onPdfExtractionDiagnostic = {
                                pdfExtractionState = PdfExtractionUiState.Idle
                                screen = AppScreen.PdfExtractionDiagnostic
                            },
                            debugOptionsEnabled = debugOptionsEnabled,
                            onDebugOptionsChanged = { enabled ->
                                debugPreferences.isEnabled = enabled
                                debugOptionsEnabled = enabled
                                if (!enabled) {
                                    // Turning debug options off also drops any diagnostic result,
                                    // so it is not shown the next time they are turned on.
                                    pdfExtractionState = PdfExtractionUiState.Idle
                                }
                            },
                            true,
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    AppScreen.PdfExtractionDiagnostic -> {
                        PdfExtractionDiagnosticScreen(
                            state = pdfExtractionState,
                            onChooseDifferentPdf = {
                                pdfExtractionState = PdfExtractionUiState.Selecting
                                pdfPickerLauncher.launch(arrayOf("application/pdf"))
                            },
                            onBackSettings = {
                                pdfExtractionState = PdfExtractionUiState.Idle
                                screen = AppScreen.Settings
                            },
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    AppScreen.MatchLineups -> {
                        // Read so that editor changes trigger recomposition.
                        sideEditorUiRefresh
                        MatchLineupsScreen(
                            activeMatch = activeMatch,
                            activeTeamline = activeTeamline,
                            importState = teamlineImportState,
                            editingSide = editingSide,
                            hasUnsavedLineupChanges = sideEditorStateHolder.isDirty,
                            lineupValidationMessage = sideEditorStateHolder.validationMessage,
                            onSelectPdf = {
                                if (activeMatch != null) {
                                    // Any in-progress side edit is abandoned before a PDF import,
                                    // so an open draft is not left behind by the imported lineup.
                                    sideEditorStateHolder.cancel()
                                    editingSide = null
                                    teamlineImportStateHolder.beginSelecting()
                                    teamlinePdfPickerLauncher.launch(arrayOf("application/pdf"))
                                }
                            },
                            onEditSide = { side ->
                                activeMatch?.matchId?.let { matchId ->
                                    editingSide = sideEditorStateHolder.begin(side, matchId)
                                    // Bumping the counter forces the read above to change, which
                                    // re-reads isDirty and validationMessage from the holder.
                                    sideEditorUiRefresh++
                                }
                            },
                            onClearSide = { side ->
                                activeMatch?.matchId?.let { matchId ->
                                    val cleared = teamlineRepository.clearSideAtomic(matchId, side)
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar(
                                            if (cleared.isSuccess) {
                                                when (side) {
                                                    TeamlineSide.HOME -> "Home lineup cleared"
                                                    TeamlineSide.AWAY -> "Away lineup cleared"
                                                }
                                            } else {
                                                "Could not clear lineup"
                                            },
                                        )
                                    }
                                }
                            },
                            onEditSideDraftChanged = { draft ->
                                sideEditorStateHolder.updateDraft(draft)
                                editingSide = draft
                                sideEditorUiRefresh++
                            },
                            onSaveEditedSide = {
                                val saveResult = sideEditorStateHolder.save()
                                sideEditorUiRefresh++
                                if (saveResult.isSuccess) {
                                    editingSide = null
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar("Snapshot saved")
                                    }
                                }
                            },
                            onCancelEditedSide = {
                                sideEditorStateHolder.cancel()
                                editingSide = null
                                sideEditorUiRefresh++
                            },
                            onSaveLineupEdit = { draft ->
                                val updated = teamlineRepository.updateSide(draft.matchId, draft)
                                sideEditorStateHolder.cancel()
                                editingSide = null
                                sideEditorUiRefresh++
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(
                                        if (updated.isSuccess) "Lineup updated" else "Could not update lineup",
                                    )
                                }
                            },
                            onCancelReview = { teamlineImportStateHolder.cancelReview() },
                            onRetryExtraction = {
                                activeMatch?.matchId?.let { matchId ->
                                    coroutineScope.launch {
                                        teamlineImportStateHolder.retryExtraction(matchId)
                                    }
                                }
                            },
                            onDismissError = { teamlineImportStateHolder.dismissFailure() },
                            onContinueAfterApplied = {
                                sideEditorStateHolder.cancel()
                                editingSide = null
                                teamlineImportStateHolder.acknowledgeApplied()
                            },
                            onShowNotice = { message ->
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(message)
                                }
                            },
                            modifier = Modifier
                                .padding(innerPadding)
                                .fillMaxSize(),
                        )
                    }
                    AppScreen.ResetConfirmation -> ResetConfirmationScreen(
                        onConfirm = {
                            coroutineScope.launch {
                                // If the delete throws, the coroutine stops here, so the in-memory
                                // state below is not reset and the app stays on this screen.
                                importedDataResetManager.deleteAllImportedDataAndReset()
                                // Teamlines are cleared in memory and the import holder is reset
                                // before switching screens, so nothing from the deleted data shows
                                // on InitialSetup.
                                teamlineRepository.clearAll()
                                teamlineImportStateHolder.reset()
                                installed = false
                                activeMatch = null
                                importState = InitialImportState.Idle
                                screen = AppScreen.InitialSetup
                            }
                        },
                        onBackSettings = { screen = AppScreen.Settings },
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize(),
                    )
                }
                // Every in-progress state shares one screen. States that carry no progress fall
                // back to the PREPARING_PACKAGE step.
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
                            runImportInstall(
                                validatedPackage = vp,
                                packageImporter = packageImporter,
                                onStateChange = { importState = it },
                                onInstalled = {
                                    installed = true
                                    reloadActiveMatch()
                                },
                                onRefresh = { policy ->
                                    if (policy.refreshLibrary) {
                                        reloadActiveMatch()
                                    }
                                    if (policy.refreshHome) {
                                        // Incrementing a key is the only change made. Screens that
                                        // read the key are expected to reload when it changes.
                                        homeRefreshKey++
                                    }
                                    if (policy.refreshLineups) {
                                        lineupsRefreshKey++
                                    }
                                },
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
                            // Going through Idle first means startZipPick can set FilePickerOpen
                            // from a clean state.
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
 * Runs validation off the main thread and publishes each step to the UI. Returns null after
 * publishing a Failure, and returns the validated package otherwise.
 */
private suspend fun runImportValidation(
    zipUri: Uri,
    packageValidator: InitialPackageValidator,
    onStateChange: (InitialImportState) -> Unit,
): ValidatedInitialPackage? {
    suspend fun updateState(state: InitialImportState) {
        // Compose state is written on the main thread. `immediate` runs inline when already there,
        // instead of posting.
        withContext(Dispatchers.Main.immediate) {
            onStateChange(state)
        }
    }

    updateState(InitialImportState.PreparingPackage)
    val validationResult = withContext(Dispatchers.IO) {
        packageValidator.validate(zipUri)
    }
    // Published only after validate returns. It is shown briefly even when validation failed,
    // before the Failure replaces it.
    updateState(InitialImportState.ReadingManifest(ImportProgress(ImportProgressStep.READING_MANIFEST)))
    validationResult.onFailure { error ->
        val message = (error as? ImportException)?.message
            ?: ImportFailureReason.COULD_NOT_READ_PACKAGE.message
        // Consumed once per failure. When the logger has nothing pending, the user-facing message
        // doubles as the diagnostic text.
        val diagnosticText = ZipImportTraceLogger.consumeCopyDiagnostic()
            ?: message
        ZipImportTraceLogger.logErrorPresentedToUser(message, error)
        updateState(
            InitialImportState.Failure(
                message = message,
                rawEntryName = (error as? ImportException)?.rawEntryName,
                copyDiagnostic = diagnosticText,
            ),
        )
        return null
    }
    // This cannot throw here, because the failure branch has already returned.
    val vp = validationResult.getOrThrow()
    val packageInfo = vp.plan.manifest.packageInfo
    updateState(
        InitialImportState.InspectingPackage(
            ImportProgress(
                ImportProgressStep.INSPECTING_PACKAGE,
                total = vp.plan.installableFileCount,
                packageInfo = packageInfo,
            ),
        ),
    )
    // Inspecting and Validating are published back to back after validation has finished. They are
    // progress display only.
    updateState(
        InitialImportState.ValidatingPackage(
            ImportProgress(
                ImportProgressStep.VALIDATING,
                total = vp.plan.installableFileCount,
                packageInfo = packageInfo,
            ),
        ),
    )
    return vp
}

/**
 * Installs a package already validated and confirmed, reporting progress on the main thread. On
 * success it calls onInstalled, applies the refresh policy and then publishes Success. On failure
 * it publishes Failure with the package info.
 */
private suspend fun runImportInstall(
    validatedPackage: ValidatedInitialPackage,
    packageImporter: InitialPackageImporter,
    onStateChange: (InitialImportState) -> Unit,
    onInstalled: () -> Unit,
    onRefresh: (PackageImportUiPolicy.Refresh) -> Unit,
) {
    suspend fun updateState(state: InitialImportState) {
        withContext(Dispatchers.Main.immediate) {
            onStateChange(state)
        }
    }

    val info = validatedPackage.plan.manifest.packageInfo
    updateState(
        InitialImportState.Installing(
            ImportProgress(
                ImportProgressStep.OPENING_PACKAGE,
                total = validatedPackage.plan.installableFileCount,
                packageInfo = info,
            ),
        ),
    )
    // The installer runs on IO. Each onProgress call hops to the main thread to publish its state
    // before returning.
    val installResult = withContext(Dispatchers.IO) {
        packageImporter.install(
            validated = validatedPackage,
            onProgress = { progress ->
                updateState(
                    InitialImportState.Installing(
                        ImportProgress(
                            step = progress.step,
                            current = progress.current,
                            total = progress.total,
                            packageInfo = info,
                        ),
                    ),
                )
            },
        )
    }
    when (installResult) {
        is ImportOutcome.Success -> {
            // After withContext returns, execution is back on the caller's dispatcher, so this
            // runs where the coroutine was launched.
            onInstalled()
            withContext(Dispatchers.Main.immediate) {
                // The refresh is applied before Success is published, so Home has already reloaded
                // by the time the user taps Continue.
                onRefresh(PackageImportUiPolicy.refreshAfterSuccess(validatedPackage.plan))
            }
            updateState(
                InitialImportState.Success(installResult.result),
            )
        }
        is ImportOutcome.Failure -> {
            // As in validation, a pending diagnostic is consumed once, with the message as
            // fallback.
            val diagnosticText = ZipImportTraceLogger.consumeCopyDiagnostic()
                ?: installResult.message
            ZipImportTraceLogger.logErrorPresentedToUser(
                installResult.message,
                Exception(installResult.message),
            )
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
