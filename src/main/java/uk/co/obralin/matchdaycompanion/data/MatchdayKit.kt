package uk.co.obralin.matchdaycompanion.data

enum class MatchdayKit(
    val folderName: String,
    val displayName: String
) {
    HOME(folderName = "", displayName = "Home"),
    AWAY(folderName = "", displayName = "Away");

    companion object {
        fun fromStorageValue(value: String?): MatchdayKit? {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
    }
}
