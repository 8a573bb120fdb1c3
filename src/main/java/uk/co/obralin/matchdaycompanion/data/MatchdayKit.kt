/*
 * Defines the home and away kits, each with a folder name and a display name.
 */
package uk.co.obralin.matchdaycompanion.data

enum class MatchdayKit(
    val folderName: String,
    val displayName: String
) {
    HOME(folderName = "home-kit", displayName = "Home"),
    AWAY(folderName = "away-kit", displayName = "Away");

    companion object {
        fun fromStorageValue(value: String?): MatchdayKit? {
            // Compares against the constant names ignoring case, so null or unknown values return
            // null.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
    }
}
