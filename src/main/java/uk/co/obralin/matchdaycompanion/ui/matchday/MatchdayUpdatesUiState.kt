/*
 * Holds matchday updates in one of three states, and being sealed lets a when over it cover them
 * all without an else branch.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.MatchdayActionSection
import uk.co.obralin.matchdaycompanion.data.MatchdayUpdatesConfig

sealed interface MatchdayUpdatesUiState {
    data object Loading : MatchdayUpdatesUiState

    data object ConfigurationError : MatchdayUpdatesUiState

    /**
     * The asset index may be null even when config and sections are present.
     */
    data class Ready(
        val config: MatchdayUpdatesConfig,
        val sections: List<MatchdayActionSection>,
        val assetIndex: ImportedAssetIndex?
    ) : MatchdayUpdatesUiState
}
