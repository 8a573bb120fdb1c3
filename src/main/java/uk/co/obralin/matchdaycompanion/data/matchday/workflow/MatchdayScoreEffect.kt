package uk.co.obralin.matchdaycompanion.data.matchday.workflow

/** How an action response affects the pending score. */
enum class MatchdayScoreEffect {
    /** Keep scores as derived from score answers. */
    NONE,

    /** Scores are taken from the score answers. */
    USE_MATCH_STATE,

    /** Add one goal to the home side. */
    INCREMENT_HOME,

    /** Add one goal to the away side. */
    INCREMENT_AWAY,
}
