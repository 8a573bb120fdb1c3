/*
 * Each purpose sets which roster groups the player picker lets the user choose and how the two
 * sections are titled.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

/**
 * Drives which player groups are selectable in the player picker.
 */
enum class MatchdayPlayerSelectionPurpose {
    GOALSCORER,
    EVENT_PLAYER,
    OPPONENT_PLAYER,
    PENALTY_OFFENDER,
    PENALTY_TAKER,
    SUBSTITUTION,
    SUBSTITUTION_OFF,
    SUBSTITUTION_ON,
    ;

    /**
     * The when covers every constant, so adding a purpose forces a decision here.
     */
    val benchAreSelectable: Boolean
        get() = when (this) {
            GOALSCORER -> false
            PENALTY_OFFENDER -> false
            PENALTY_TAKER -> false
            SUBSTITUTION_OFF -> false
            EVENT_PLAYER -> true
            OPPONENT_PLAYER -> true
            SUBSTITUTION -> true
            SUBSTITUTION_ON -> true
        }

    val onPitchAreSelectable: Boolean
        get() = when (this) {
            // Only players coming on hide the on-pitch group.
            SUBSTITUTION_ON -> false
            GOALSCORER,
            EVENT_PLAYER,
            OPPONENT_PLAYER,
            PENALTY_OFFENDER,
            PENALTY_TAKER,
            SUBSTITUTION,
            SUBSTITUTION_OFF,
            -> true
        }

    val benchSectionTitle: String
        get() = "Substitutes"

    val onPitchSectionTitle: String
        get() = when (this) {
            // Substitution purposes say "Playing 11", since the on-pitch side may differ from the
            // starters.
            SUBSTITUTION, SUBSTITUTION_OFF -> "Playing 11"
            else -> "Starting 11"
        }
}
