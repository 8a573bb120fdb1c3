/*
 * Holds a compile-time switch that is fixed at false.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

object MatchdaySharePreference {
    const val preferDirectX: Boolean = false
}
