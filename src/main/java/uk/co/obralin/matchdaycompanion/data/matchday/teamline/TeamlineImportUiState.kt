/*
 * Lists every state a teamline import screen can be in as one sealed set, so a `when` over it must
 * handle each case. Only review, applied and failure states carry data.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse.ParsedTeamlineDocument

sealed interface TeamlineImportUiState {
    data object Idle : TeamlineImportUiState

    data object Selecting : TeamlineImportUiState

    data object Extracting : TeamlineImportUiState

    data object Parsing : TeamlineImportUiState

    data class Reviewing(
        val result: ParsedTeamlineDocument,
        val replacesExisting: Boolean,
        val fixtureMismatchWarning: String? = null,
    ) : TeamlineImportUiState

    data object Applying : TeamlineImportUiState

    /**
     * Holds starter and substitute counts for each side.
     */
    data class Applied(
        val homeStarters: Int,
        val homeSubs: Int,
        val awayStarters: Int,
        val awaySubs: Int,
    ) : TeamlineImportUiState

    data class Failure(
        val message: String,
        val technicalReason: String? = null,
        val canRetry: Boolean = true,
    ) : TeamlineImportUiState
}
