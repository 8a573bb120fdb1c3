/*
 * Names the two sides of a match and gives each a short prefix for its slot keys.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

enum class TeamlineSide {
    HOME,
    AWAY,
    ;

    val slotKeyPrefix: String
        get() = when (this) {
            HOME -> "ht"
            AWAY -> "at"
        }
}
