/*
 * Models each stage of the first package import as a sealed state, from Idle through file picking,
 * preparation, manifest reading, inspection, validation, confirmation, installing and finalising,
 * ending in Success or Failure. The two extension functions read these states so callers don't
 * need to match every case.
 */
package uk.co.obralin.matchdaycompanion.data

sealed class InitialImportState {
    data object Idle : InitialImportState()
    data object FilePickerOpen : InitialImportState()
    data object PreparingPackage : InitialImportState()
    data class ReadingManifest(val progress: ImportProgress) : InitialImportState()
    data class InspectingPackage(val progress: ImportProgress) : InitialImportState()
    data class ValidatingPackage(val progress: ImportProgress) : InitialImportState()
    data class AwaitingConfirmation(val details: ImportConfirmationDetails) : InitialImportState()
    data class Installing(val progress: ImportProgress) : InitialImportState()
    data class Finalising(val progress: ImportProgress) : InitialImportState()
    data class Success(val result: ImportSuccessResult) : InitialImportState()
    data class Failure(
        val message: String,
        val rawEntryName: String? = null,
        val copyDiagnostic: String? = null,
        val packageInfo: String? = null
    ) : InitialImportState()
}

/**
 * Only Idle, Success and Failure count as inactive, so FilePickerOpen and AwaitingConfirmation
 * both report an import in progress.
 */
fun InitialImportState.isImportActive(): Boolean = when (this) {
    InitialImportState.Idle,
    is InitialImportState.Success,
    is InitialImportState.Failure -> false
    else -> true
}

/**
 * PreparingPackage carries no progress of its own, so one is built for it. FilePickerOpen,
 * AwaitingConfirmation, Idle and the end states give null.
 */
fun InitialImportState.toProgressOrNull(): ImportProgress? = when (this) {
    InitialImportState.PreparingPackage -> ImportProgress(ImportProgressStep.PREPARING_PACKAGE)
    is InitialImportState.ReadingManifest -> progress
    is InitialImportState.InspectingPackage -> progress
    is InitialImportState.ValidatingPackage -> progress
    is InitialImportState.Installing -> progress
    is InitialImportState.Finalising -> progress
    else -> null
}
