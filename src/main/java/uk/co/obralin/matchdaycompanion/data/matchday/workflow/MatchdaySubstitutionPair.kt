/*
 * Links one outgoing and one incoming player by slot, display name and optional shirt; each
 * instance gets a fresh random UUID id unless one is passed in.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import java.util.UUID

data class MatchdaySubstitutionPair(
    val id: String = UUID.randomUUID().toString(),
    val playerOffSlot: Int,
    val playerOnSlot: Int,
    val playerOffDisplayName: String,
    val playerOnDisplayName: String,
    val playerOffShirt: String?,
    val playerOnShirt: String?,
) {
    /**
     * Uses only the two display names, so "A" and "B" give "A off, B on".
     */
    val fragmentText: String
        get() = MatchdaySubstitutionTextFormatter.format(
            playersOff = listOf(playerOffDisplayName),
            playersOn = listOf(playerOnDisplayName),
        )
}
