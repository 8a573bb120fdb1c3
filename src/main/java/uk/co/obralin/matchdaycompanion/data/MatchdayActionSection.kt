/*
 * One titled, identified group of actions, in the order the grouper built them.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayActionSection(
    val id: MatchdayActionSectionId,
    val title: String,
    val actions: List<MatchdayAction>,
)
