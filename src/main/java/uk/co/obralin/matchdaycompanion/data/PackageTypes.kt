package uk.co.obralin.matchdaycompanion.data

/**
 * Supported package types and update payload types.
 *
 * Manifests use [packageType] for the import category and [updateType] for
 * update bundles.
 */
object PackageTypes {
    /** First-run setup payload. */
    const val INITIAL = "initial"

    /** Match payload, optionally carrying a match object. */
    const val MATCH = "match"

    /** Update payload; requires [updateType]. */
    const val UPDATE = "update"

    /** Player videos update. */
    const val UPDATE_PLAYER_VIDEOS = "playerVideos"

    /** Event templates update. */
    const val UPDATE_EVENT_TEMPLATES = "eventTemplates"

    /** Players update. */
    const val UPDATE_PLAYERS = "players"

    /** Configuration update. */
    const val UPDATE_CONFIGURATION = "configuration"

    /**
     * The validator matches these exactly and case-sensitively, so "Match" is rejected as an
     * unknown type.
     */
    val SUPPORTED_PACKAGE_TYPES = setOf(INITIAL, MATCH, UPDATE)

    /**
     * Consulted only for update packages; updateType on other package types is not checked.
     */
    val SUPPORTED_UPDATE_TYPES = setOf(
        UPDATE_PLAYER_VIDEOS,
        UPDATE_EVENT_TEMPLATES,
        UPDATE_PLAYERS,
        UPDATE_CONFIGURATION,
    )
}
