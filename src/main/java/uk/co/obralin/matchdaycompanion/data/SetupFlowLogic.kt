/*
 * Picks the first screen based on whether a package is installed, and states that every import
 * state renders a visible screen.
 */
package uk.co.obralin.matchdaycompanion.data

object SetupFlowLogic {
    fun resolveInitialScreen(hasInstalledPackage: Boolean): InitialScreen = when {
        hasInstalledPackage -> InitialScreen.HOME
        else -> InitialScreen.INITIAL_SETUP
    }

    /**
     * This when has no else branch, so a newly added InitialImportState stops compilation until it
     * is classified here.
     */
    fun importStateAlwaysRendersVisibleScreen(state: InitialImportState): Boolean = when (state) {
        InitialImportState.Idle,
        InitialImportState.FilePickerOpen,
        InitialImportState.PreparingPackage,
        is InitialImportState.ReadingManifest,
        is InitialImportState.InspectingPackage,
        is InitialImportState.ValidatingPackage,
        is InitialImportState.AwaitingConfirmation,
        is InitialImportState.Installing,
        is InitialImportState.Finalising,
        is InitialImportState.Success,
        is InitialImportState.Failure -> true
    }

    enum class InitialScreen {
        INITIAL_SETUP,
        HOME,
    }
}
