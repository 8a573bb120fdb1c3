/*
 * Holds one matchday question's fields. The scalar fields may be null, while both option lists are
 * non-null but may be empty.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayQuestion(
    val id: String,
    val label: String?,
    val type: String?,
    val source: String?,
    val teamToken: String?,
    val placeholderToken: String?,
    val required: Boolean?,
    val text: String?,
    val teamOptions: List<String>,
    val choiceOptions: List<MatchdayChoiceOption>,
    val usesOptionTemplates: Boolean?
)
