/*
 * Converts one-to-one in each direction between the workflow's MatchdayTeamSide and the teamline's
 * TeamlineSide. The JvmName fixes the class name that Java callers see.
 */
@file:JvmName("MatchdayTeamlinePlayerProviderKt")

package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.TeamlineSide

fun MatchdayTeamSide.toTeamlineSide(): TeamlineSide =
    when (this) {
        MatchdayTeamSide.HOME -> TeamlineSide.HOME
        MatchdayTeamSide.AWAY -> TeamlineSide.AWAY
    }

fun TeamlineSide.toMatchdayTeamSide(): MatchdayTeamSide =
    when (this) {
        TeamlineSide.HOME -> MatchdayTeamSide.HOME
        TeamlineSide.AWAY -> MatchdayTeamSide.AWAY
    }
