/*
 * Builds substitution text and titles from name lists; format runs both lists through naturalList.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

object MatchdaySubstitutionTextFormatter {
    fun format(playersOff: List<String>, playersOn: List<String>): String {
        return "${naturalList(playersOff)} off, ${naturalList(playersOn)} on"
    }

    fun title(forSubstitutionCount: Int): String {
        // A count of zero or below also gets the singular title.
        return if (forSubstitutionCount > 1) "Substitutions" else "Substitution"
    }

    fun naturalList(names: List<String>): String {
        // Trimming before filtering also drops names made only of whitespace.
        val cleaned = names.map(String::trim).filter(String::isNotEmpty)
        // Commas, then an ampersand before the last name: [A, B, C] gives "A, B & C".
        return when {
            cleaned.isEmpty() -> ""
            cleaned.size == 1 -> cleaned[0]
            cleaned.size == 2 -> "${cleaned[0]} & ${cleaned[1]}"
            else -> "${cleaned.dropLast(1).joinToString(", ")} & ${cleaned.last()}"
        }
    }
}
