package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/** Player selection row derived from teamline data. */
data class MatchdaySelectablePlayer(
    val side: TeamlineSide,
    val slotNumber: Int,
    val shirtNumber: String?,
    val rawName: String,
    val displayName: String,
    val isStarter: Boolean,
    val isSubstitute: Boolean,
    val isCaptain: Boolean,
    val isGoalkeeper: Boolean,
    val isTrialist: Boolean,
    val isSelectable: Boolean,
    /** Defaults derived from starter/substitute. */
    val isOnPitch: Boolean = isStarter,
    val isOnBench: Boolean = isSubstitute,
)
