/*
 * Handles a picked zip package by validating it, then either holding it for user confirmation or
 * installing it straight away. The install callbacks mark a package as installed and apply the
 * refresh the install reports back. That refresh may invalidate player-name overrides and bump a
 * revision counter that other UI code can observe.
 */
package uk.co.obralin.matchdaycompanion.ui

import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.ImportConfirmationDetails
import uk.co.obralin.matchdaycompanion.data.InitialImportState
import uk.co.obralin.matchdaycompanion.data.InitialPackageImporter
import uk.co.obralin.matchdaycompanion.data.InitialPackageValidator
import uk.co.obralin.matchdaycompanion.data.PackageImportUiPolicy
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.ValidatedInitialPackage

internal suspend fun pickZipPackage(
    zipUri: Uri,
    packageValidator: InitialPackageValidator,
    packageImporter: InitialPackageImporter,
    importState: MutableState<InitialImportState>,
    pendingImport: MutableState<ValidatedInitialPackage?>,
    hasInstalledPackage: MutableState<Boolean>,
    playerNameOverrideRepository: PlayerNameOverrideRepository,
    configRevision: MutableState<Int>,
    assetRevision: MutableState<Int>
) {
    // Validation reports its progress through the import-state callback. A null result ends the
    // pick here.
    val validated = runImportValidation(zipUri, packageValidator) { importState.value = it }
        ?: return

    if (PackageImportUiPolicy.requiresMatchConfirmation(validated.plan)) {
        // The validated package is kept so it can be installed after the user confirms, without
        // validating again.
        pendingImport.value = validated
        importState.value = InitialImportState.AwaitingConfirmation(
            ImportConfirmationDetails.from(validated.plan)
        )
    } else {
        // The three callbacks update the import state, mark the package as installed, and apply
        // the refresh kind passed back by the installer.
        runImportInstall(
            validated,
            packageImporter,
            { importState.value = it },
            { hasInstalledPackage.value = true },
            { refresh: PackageImportUiPolicy.Refresh ->
                applyImportRefresh(
                    validated,
                    playerNameOverrideRepository,
                    configRevision,
                    assetRevision,
                    refresh
                )
            }
        )
    }
}

/**
 * Runs after a direct install. Overrides are invalidated only when the plan installs them, and the
 * matching revision counter is bumped afterwards.
 */
private fun applyImportRefresh(
    validated: ValidatedInitialPackage,
    playerNameOverrideRepository: PlayerNameOverrideRepository,
    configRevision: MutableState<Int>,
    assetRevision: MutableState<Int>,
    refresh: PackageImportUiPolicy.Refresh
) {
    if (PackageImportUiPolicy.installsPlayerNameOverrides(validated.plan)) {
        playerNameOverrideRepository.invalidate()
        Log.d(
            "CRFCPlayerNameOverride",
            "postImportInvalidate revision=${playerNameOverrideRepository.configurationRevision()} " +
                "refresh=${PackageImportUiPolicy.refreshAfterSuccess(validated.plan)} " +
                "installableContainsOverrides=true"
        )
    } else {
        Log.d(
            "CRFCPlayerNameOverride",
            "postImportInvalidate skipped installableContainsOverrides=false " +
                "installablePaths=${validated.plan.installableFilePaths}"
        )
    }
    // MATCH_CONTEXT bumps no counter, while each other kind adds one to its own counter; for
    // example, configRevision 3 becomes 4.
    when (refresh) {
        PackageImportUiPolicy.Refresh.MATCH_CONTEXT -> Unit
        PackageImportUiPolicy.Refresh.MATCHDAY_CONFIGURATION -> {
            configRevision.value = configRevision.value + 1
        }
        PackageImportUiPolicy.Refresh.ASSETS_ONLY -> {
            assetRevision.value = assetRevision.value + 1
        }
    }
}
