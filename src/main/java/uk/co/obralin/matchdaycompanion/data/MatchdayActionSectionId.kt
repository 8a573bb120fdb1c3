/*
 * Identifies the three action sections, declared in the order the grouper returns them.
 */
package uk.co.obralin.matchdaycompanion.data

enum class MatchdayActionSectionId {
    MATCH_PROGRESS,
    MATCH_EVENTS,
    EXTRA_TIME_PENALTIES,
}
