/*
 * Splits the configured actions into three fixed sections, returned as match progress, match
 * events, then extra time/penalties. Each section lists its hard-coded ids first, in their fixed
 * order, followed by any unknown config ids routed there by category, in config order. Unknown ids
 * whose category is neither match progress nor match events fall into match progress, so the
 * extra-time section only ever holds its known ids.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchdayActionGrouper {
    val MATCH_PROGRESS_ACTION_IDS = listOf(
        "kickOffFirstHalf",
        "halfTime",
        "kickOffSecondHalf",
        "fullTimeFinalScore",
    )

    val MATCH_EVENTS_ACTION_IDS = listOf(
        "goalHome",
        "goalAway",
        "yellowCard",
        "redCard",
        "substitution",
        "penaltyEvent",
    )

    val EXTRA_TIME_PENALTIES_ACTION_IDS = listOf(
        "extraTimeFirstHalf",
        "extraTimeHalfTime",
        "extraTimeSecondHalf",
        "extraTimeFullTime",
        "penalties",
    )

    private val KNOWN_ACTION_IDS =
        (MATCH_PROGRESS_ACTION_IDS + MATCH_EVENTS_ACTION_IDS + EXTRA_TIME_PENALTIES_ACTION_IDS).toSet()

    fun group(config: MatchdayUpdatesConfig): List<MatchdayActionSection> {
        // If the config repeats an id, associateBy keeps the last action for it, while configOrder
        // keeps every occurrence.
        val actionsById = config.actions.associateBy { it.id }
        val configOrder = config.actions.map { it.id }
        // Category matching ignores case, and an action with a null category matches neither this
        // filter nor the match events one.
        val unknownConfigMatchProgressActionIds = configOrder.filter { id ->
            id !in KNOWN_ACTION_IDS &&
                actionsById[id]?.category.equals("matchProgress", ignoreCase = true) &&
                id !in EXTRA_TIME_PENALTIES_ACTION_IDS
        }
        val unknownConfigMatchEventsActionIds = configOrder.filter { id ->
            id !in KNOWN_ACTION_IDS &&
                actionsById[id]?.category.equals("matchEvents", ignoreCase = true)
        }
        // Unknown actions without a recognised category fall back to the match progress section.
        val unknownConfigActionIds = configOrder.filter { id ->
            id !in KNOWN_ACTION_IDS &&
                id !in unknownConfigMatchProgressActionIds &&
                id !in unknownConfigMatchEventsActionIds
        }

        // Example: for config actions goalHome, A with category "MatchEvents" and B with category
        // "bonus", match events lists goalHome then A, and B follows the four progress ids in
        // match progress.
        return listOf(
            MatchdayActionSection(
                id = MatchdayActionSectionId.MATCH_PROGRESS,
                title = "MATCH PROGRESS",
                actions = orderedSectionActions(
                    sectionIds = MATCH_PROGRESS_ACTION_IDS + unknownConfigMatchProgressActionIds + unknownConfigActionIds,
                    actionsById = actionsById,
                ),
            ),
            MatchdayActionSection(
                id = MatchdayActionSectionId.MATCH_EVENTS,
                title = "MATCH EVENTS",
                actions = orderedSectionActions(
                    sectionIds = MATCH_EVENTS_ACTION_IDS + unknownConfigMatchEventsActionIds,
                    actionsById = actionsById,
                ),
            ),
            MatchdayActionSection(
                id = MatchdayActionSectionId.EXTRA_TIME_PENALTIES,
                title = "EXTRA TIME / PENALTIES",
                actions = orderedSectionActions(
                    sectionIds = EXTRA_TIME_PENALTIES_ACTION_IDS,
                    actionsById = actionsById,
                ),
            ),
        )
    }

    /**
     * distinct keeps the first occurrence, so a repeated id appears once, at its first position;
     * known ids that the config lacks are skipped by mapNotNull.
     */
    private fun orderedSectionActions(
        sectionIds: List<String>,
        actionsById: Map<String, MatchdayAction>,
    ): List<MatchdayAction> =
        sectionIds
            .distinct()
            .mapNotNull { id -> actionsById[id] }
}
