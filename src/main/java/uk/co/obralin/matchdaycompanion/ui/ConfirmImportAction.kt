/*
 * Confirms a validated package by passing it to runImportInstall with callbacks that write Compose
 * state: the import state, the installed flag, and a post-import step. The post-import step clears
 * cached player-name overrides only when the plan installs them, and logs either way. It then
 * bumps a revision counter chosen by the refresh kind, so anything that observes that counter
 * recomputes.
 */
package uk.co.obralin.matchdaycompanion.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import uk.co.obralin.matchdaycompanion.data.InitialImportState
import uk.co.obralin.matchdaycompanion.data.InitialPackageImporter
import uk.co.obralin.matchdaycompanion.data.PackageImportUiPolicy
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository
import uk.co.obralin.matchdaycompanion.data.ValidatedInitialPackage

internal suspend fun confirmImport(
    validated: ValidatedInitialPackage,
    packageImporter: InitialPackageImporter,
    importState: MutableState<InitialImportState>,
    hasInstalledPackage: MutableState<Boolean>,
    playerNameOverrideRepository: PlayerNameOverrideRepository,
    reloadActiveMatch: () -> Unit,
    configRevision: MutableState<Int>,
    assetRevision: MutableState<Int>,
) {
    runImportInstall(
        validated = validated,
        packageImporter = packageImporter,
        setImportState = { importState.value = it },
        setHasInstalledPackage = { hasInstalledPackage.value = true },
        postImportInvalidate = { refresh ->
            if (
                PackageImportUiPolicy.installsPlayerNameOverrides(
                    validated.plan,
                )
            ) {
                // This runs before configurationRevision() is read, so the logged revision is the
                // one after invalidation.
                playerNameOverrideRepository.invalidate()
                Log.d(
                    "CRFCPlayerNameOverride",
                    buildString {
                        append("postImportInvalidate revision=")
                        append(playerNameOverrideRepository.configurationRevision())
                        append(
                            " refresh=${PackageImportUiPolicy.refreshAfterSuccess(validated.plan)} installableContainsOverrides=true",
                        )
                    },
                )
            } else {
                // The installable paths are logged so a skipped invalidation can be checked
                // against what the plan actually installs.
                Log.d(
                    "CRFCPlayerNameOverride",
                    "postImportInvalidate skipped installableContainsOverrides=false installablePaths=${validated.plan.installableFilePaths}",
                )
            }
            when (refresh) {
                // The active match reloads before configRevision is bumped. For example, a
                // revision of 3 becomes 4 after the reload is requested.
                PackageImportUiPolicy.Refresh.MATCH_CONTEXT -> {
                    reloadActiveMatch()
                    configRevision.value += 1
                }
                // This refreshes configuration without reloading the active match.
                PackageImportUiPolicy.Refresh.MATCHDAY_CONFIGURATION ->
                    configRevision.value += 1
                // Asset-only imports leave configRevision unchanged and bump only assetRevision.
                PackageImportUiPolicy.Refresh.ASSETS_ONLY ->
                    assetRevision.value += 1
            }
        },
    )
}
