package uk.co.obralin.matchdaycompanion.ui

/** The screens AppRoot switches between when no import is running. */
enum class AppScreen {
    InitialSetup,
    Home,
    Settings,
    ResetConfirmation,
    PdfExtractionDiagnostic,
    MatchLineups,
}
