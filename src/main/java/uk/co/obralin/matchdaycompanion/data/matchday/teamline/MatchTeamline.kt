/*
 * Holds both sides' teamline for one fixture as an immutable value: eighteen numbered slots per
 * side, plus an optional manager and captain slot number for each side. The init block rejects any
 * construction or copy whose slot lists are not exactly SLOT_RANGE in order, so the accessors can
 * look slots up by number. Each accessor takes a TeamlineSide and routes to the home or away
 * field, and the filtered views build on players() and on each other.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

/** In-memory teamline for one fixture (home and away). */
data class MatchTeamline(
    val matchId: String? = null,
    val homePlayers: List<TeamlinePlayerSlot> = TeamlinePlayerSlot.emptySide(TeamlineSide.HOME),
    val awayPlayers: List<TeamlinePlayerSlot> = TeamlinePlayerSlot.emptySide(TeamlineSide.AWAY),
    val homeManager: String? = null,
    val awayManager: String? = null,
    val homeCaptainSlot: Int? = null,
    val awayCaptainSlot: Int? = null,
) {
    /**
     * These checks also run on every copy(), so an edit that drops, duplicates or reorders a slot
     * fails with IllegalArgumentException.
     */
    init {
        require(homePlayers.size == 18) { "homePlayers must contain 18 slots" }
        require(awayPlayers.size == 18) { "awayPlayers must contain 18 slots" }
        require(homePlayers.map { it.slotNumber } == TeamlinePlayerSlot.SLOT_RANGE.toList()) {
            "homePlayers must be ordered slots 1–18"
        }
        require(awayPlayers.map { it.slotNumber } == TeamlinePlayerSlot.SLOT_RANGE.toList()) {
            "awayPlayers must be ordered slots 1–18"
        }
    }

    companion object {
        fun empty(matchId: String? = null): MatchTeamline = MatchTeamline(matchId = matchId)
    }

    fun players(side: TeamlineSide): List<TeamlinePlayerSlot> =
        when (side) {
            TeamlineSide.HOME -> homePlayers
            TeamlineSide.AWAY -> awayPlayers
        }

    /**
     * A number outside SLOT_RANGE throws NoSuchElementException, because the init checks only
     * guarantee a match for numbers inside that range.
     */
    fun slot(side: TeamlineSide, slotNumber: Int): TeamlinePlayerSlot =
        players(side).first { it.slotNumber == slotNumber }

    fun starters(side: TeamlineSide): List<TeamlinePlayerSlot> =
        players(side).filter { it.isStarter }

    fun substitutes(side: TeamlineSide): List<TeamlinePlayerSlot> =
        players(side).filter { it.isSubstitute }

    fun populatedStarters(side: TeamlineSide): List<TeamlinePlayerSlot> =
        starters(side).filter { it.isPopulated }

    fun populatedSubstitutes(side: TeamlineSide): List<TeamlinePlayerSlot> =
        substitutes(side).filter { it.isPopulated }

    fun manager(side: TeamlineSide): String? =
        when (side) {
            TeamlineSide.HOME -> homeManager
            TeamlineSide.AWAY -> awayManager
        }

    fun captainSlot(side: TeamlineSide): Int? =
        when (side) {
            TeamlineSide.HOME -> homeCaptainSlot
            TeamlineSide.AWAY -> awayCaptainSlot
        }

    /**
     * True when either the stored captain number matches or the slot's own isCaptain flag is set,
     * so a captain marked only on the slot still counts.
     */
    fun isCaptainSlot(side: TeamlineSide, slotNumber: Int): Boolean =
        captainSlot(side) == slotNumber || slot(side, slotNumber).isCaptain

    fun hasAnyPlayers(): Boolean =
        homePlayers.any { it.isPopulated } || awayPlayers.any { it.isPopulated }
}
