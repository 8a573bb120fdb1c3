/*
 * Names the teamline PDF layouts that can be told apart, plus an unrecognized case.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

enum class TeamlinePdfFormat {
    LEGACY_ANALYTICOM,
    REDESIGNED_SCOTTISH_FA,
    UNRECOGNIZED,
}
