package uk.co.obralin.matchdaycompanion.data.matchday.teamline

fun MatchTeamline.withPlayers(side: TeamlineSide, players: List<TeamlinePlayerSlot>): MatchTeamline =
    when (side) {
        TeamlineSide.HOME -> copy(homePlayers = players)
        TeamlineSide.AWAY -> copy(awayPlayers = players)
    }

/**
 * Replaces the slot whose slotNumber matches. If none matches, the list comes back unchanged and
 * the slot is not added.
 */
fun MatchTeamline.withSlot(side: TeamlineSide, slot: TeamlinePlayerSlot): MatchTeamline =
    withPlayers(
        side = side,
        players = players(side).map { existing ->
            if (existing.slotNumber == slot.slotNumber) slot else existing
        },
    )

fun MatchTeamline.withManager(side: TeamlineSide, manager: String?): MatchTeamline =
    when (side) {
        TeamlineSide.HOME -> copy(homeManager = manager)
        TeamlineSide.AWAY -> copy(awayManager = manager)
    }

fun MatchTeamline.withCaptainSlot(side: TeamlineSide, slotNumber: Int?): MatchTeamline =
    when (side) {
        TeamlineSide.HOME -> copy(homeCaptainSlot = slotNumber)
        TeamlineSide.AWAY -> copy(awayCaptainSlot = slotNumber)
    }

// Clears the captain slot when it points at an empty slot.
fun MatchTeamline.normaliseCaptainSlot(side: TeamlineSide): MatchTeamline {
    // With no captain set there is nothing to check, so the same instance is returned.
    val captainSlot = captainSlot(side) ?: return this
    val slot = slot(side, captainSlot)
    return if (slot.isPopulated) this else withCaptainSlot(side, null)
}
