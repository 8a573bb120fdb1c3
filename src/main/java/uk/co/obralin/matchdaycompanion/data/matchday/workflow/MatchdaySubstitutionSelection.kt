/*
 * Groups one side's substitution pairs; the joined text, slot lists and count are recomputed from
 * pairs on each read.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

data class MatchdaySubstitutionSelection(
    val side: TeamlineSide,
    val pairs: List<MatchdaySubstitutionPair>,
) {
    /**
     * Two pairs give "A off, B on; C off, D on", and no pairs give an empty string.
     */
    val fragmentText: String
        get() = pairs.joinToString("; ") { it.fragmentText }

    val offSlots: List<Int>
        get() = pairs.map { it.playerOffSlot }

    val onSlots: List<Int>
        get() = pairs.map { it.playerOnSlot }

    val substitutionCount: Int
        get() = pairs.size
}
