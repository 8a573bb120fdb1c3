/*
 * One selectable option: text and scoreEffect may be null, and both lists may be empty.
 */
package uk.co.obralin.matchdaycompanion.data

data class MatchdayChoiceOption(
    val id: String,
    val label: String,
    val text: String?,
    val scoreEffect: String?,
    val suppressQuestionTextIds: List<String>,
    val templates: List<String>
)
