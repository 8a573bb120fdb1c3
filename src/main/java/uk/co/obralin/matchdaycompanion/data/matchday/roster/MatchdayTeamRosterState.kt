package uk.co.obralin.matchdaycompanion.data.matchday.roster

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

/**
 * Roster state: which slots are on pitch vs bench, and which slots have already
 * been substituted off this match.
 */
data class MatchdayTeamRosterState(
    val onPitchSlots: List<Int> = emptyList(),
    val benchSlots: List<Int> = emptyList(),
    val substitutedOffSlots: List<Int> = emptyList(),
) {
    /**
     * Rebuilt from the list on every access, so callers doing repeated lookups should hold on to
     * the result.
     */
    val substitutedOffSet: Set<Int> get() = substitutedOffSlots.toSet()

    fun applyingSubstitution(playerOffSlot: Int, playerOnSlot: Int): MatchdayTeamRosterState =
        applyingSubstitutions(listOf(playerOffSlot to playerOnSlot))

    /**
     * Apply every substitution in order: each `(playerOff, playerOn)` moves playerOff to the bench
     * and playerOn onto the pitch. Subsequent pairs apply on top of the updated pitch/bench, so a
     * player can be subbed off and then re-enter later.
     */
    fun applyingSubstitutions(pairs: List<Pair<Int, Int>>): MatchdayTeamRosterState {
        var pitch = onPitchSlots.toMutableList()
        var bench = benchSlots.toMutableList()
        val subbedOff = substitutedOffSlots.toMutableSet()
        for ((off, on) in pairs) {
            // Guards keep each slot at most once per list. The player coming on is appended, so
            // pitch order is kickoff order followed by entrants.
            pitch.remove(off)
            if (on !in pitch) pitch.add(on)
            bench.remove(on)
            if (off !in bench) bench.add(off)
            // A set, so a slot subbed off twice is recorded once.
            subbedOff.add(off)
        }
        // Only bench and subbed-off lists are sorted. For example, pitch [1,2,3], bench [12,13]
        // and pair (2,12) give pitch [1,3,12], bench [2,13], subbed off [2].
        return MatchdayTeamRosterState(
            onPitchSlots = pitch,
            benchSlots = bench.sorted(),
            substitutedOffSlots = subbedOff.sorted(),
        )
    }

    /**
     * Reverse [applyingSubstitutions] for pairs in [pairs] (in reverse apply order).
     */
    fun reversingSubstitutions(pairs: List<Pair<Int, Int>>): MatchdayTeamRosterState {
        var pitch = onPitchSlots.toMutableList()
        var bench = benchSlots.toMutableList()
        val subbedOff = substitutedOffSlots.toMutableSet()
        // Undone last-first so chained pairs, such as (2,12) then (12,2), unwind through the right
        // intermediate states.
        for ((off, on) in pairs.asReversed()) {
            pitch.remove(on)
            if (off !in pitch) pitch.add(off)
            bench.remove(off)
            if (on !in bench) bench.add(on)
            subbedOff.remove(off)
        }
        return MatchdayTeamRosterState(
            onPitchSlots = pitch,
            benchSlots = bench.sorted(),
            substitutedOffSlots = subbedOff.sorted(),
        )
    }

    companion object {
        fun fromTeamline(teamline: MatchTeamline, side: TeamlineSide): MatchdayTeamRosterState {
            // Unpopulated slots are dropped. A populated player flagged as neither starter nor
            // substitute ends up in neither list.
            val players = teamline.players(side).filter { it.isPopulated }
            val starters = players.filter { it.isStarter }.map { it.slotNumber }
            val subs = players.filter { it.isSubstitute }.map { it.slotNumber }
            return MatchdayTeamRosterState(
                onPitchSlots = starters,
                benchSlots = subs,
                substitutedOffSlots = emptyList(),
            )
        }

        /** @see MatchdayTeamRosterState.applyingSubstitutions */
        fun applying(
            pairs: List<Pair<Int, Int>>,
            baseline: MatchdayTeamRosterState,
        ): MatchdayTeamRosterState = baseline.applyingSubstitutions(pairs)
    }
}
