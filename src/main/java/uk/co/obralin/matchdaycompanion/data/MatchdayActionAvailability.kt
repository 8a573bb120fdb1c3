/*
 * Decides whether action tiles are enabled using only the video availability for the selected kit
 * and imported asset index. resolveSectionTileStates applies resolveTileState to each action of a
 * section, keeping the section's order.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchdayActionAvailability {
    const val MISSING_VIDEO = "Missing video"
    const val NOT_A_CUP_MATCH = "Not a cup match"

    fun resolveTileState(
        action: MatchdayAction,
        competition: String,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
    ): MatchdayActionTileState {
        val videoAvailability = MatchdayVideoAvailability.resolve(action, selectedKit, assetIndex)
        // An available video gives an enabled tile with a null reason; otherwise the tile is
        // disabled with the MISSING_VIDEO reason.
        return if (videoAvailability.available) {
            MatchdayActionTileState(action, true, null)
        } else {
            MatchdayActionTileState(action, false, MISSING_VIDEO)
        }
    }

    fun resolveSectionTileStates(
        section: MatchdayActionSection,
        competition: String,
        selectedKit: MatchdayKit,
        assetIndex: ImportedAssetIndex?,
    ): List<MatchdayActionTileState> {
        return section.actions.map { action ->
            resolveTileState(action, competition, selectedKit, assetIndex)
        }
    }
}
