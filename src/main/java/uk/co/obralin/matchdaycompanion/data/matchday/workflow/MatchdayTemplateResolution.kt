/*
 * Holds the result of resolving templates: the resolved strings on success, or an error message.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

sealed class MatchdayTemplateResolution {
    data class Success(val resolvedTemplates: List<String>) : MatchdayTemplateResolution()
    data class Error(val message: String) : MatchdayTemplateResolution()
}
