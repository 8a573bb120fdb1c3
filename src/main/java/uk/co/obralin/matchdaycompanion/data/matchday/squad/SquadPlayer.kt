/*
 * Describes a squad player and supplies a comparator ordering players by surname, then forename,
 * then id, using a default-locale collator that ignores case and accents.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.squad

import java.text.Collator
import java.util.Comparator
import java.util.Locale

data class SquadPlayer(
    val id: String,
    val firstName: String,
    val secondName: String,
    val position: String,
    val lineupPosition: String = "",
) {
    /**
     * Joins the non-blank first and second names with one space, giving an empty string when both
     * are blank.
     */
    val displayName: String
        get() = listOf(firstName, secondName)
            .filter { part -> part.isNotBlank() }
            .joinToString(" ")
            .trim()

    companion object {
        // Primary strength: comparison ignores case and accents.
        private val availableSquadCollator = Collator.getInstance(Locale.getDefault()).apply {
            strength = Collator.PRIMARY
        }

        // Falls back to the display name, then the id, when the second name is blank; e.g. a
        // player with only firstName "Ana" sorts under "Ana".
        private fun SquadPlayer.sortSurnameKey(): String =
            secondName.trim().takeIf { it.isNotEmpty() }
                ?: displayName.trim().takeIf { it.isNotEmpty() }
                ?: id

        private fun SquadPlayer.sortForenameKey(): String =
            firstName.trim()

        val availableSquadComparator: Comparator<SquadPlayer> =
            Comparator { left, right ->
                val surnameCompare = availableSquadCollator.compare(
                    left.sortSurnameKey(),
                    right.sortSurnameKey(),
                )
                if (surnameCompare != 0) return@Comparator surnameCompare

                val forenameCompare = availableSquadCollator.compare(
                    left.sortForenameKey(),
                    right.sortForenameKey(),
                )
                if (forenameCompare != 0) return@Comparator forenameCompare

                // Players equal under the collator are finally ordered by plain string comparison
                // of id, so the order stays deterministic.
                left.id.compareTo(right.id)
            }
    }
}
