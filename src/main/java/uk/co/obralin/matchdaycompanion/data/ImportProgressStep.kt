/*
 * Names the stages of a package import, each carrying the status text to show while that stage
 * runs.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * The ordinals follow declaration order, so reordering entries changes any ordinal-based
 * comparison or persisted ordinal.
 */
enum class ImportProgressStep(val message: String) {
    PREPARING_PACKAGE("Preparing package…"),
    OPENING_PACKAGE("Opening package…"),
    READING_MANIFEST("Reading package manifest…"),
    INSPECTING_PACKAGE("Inspecting package contents…"),
    VALIDATING("Validating package…"),
    PREPARING_REPLACEMENT_DIRECTORIES("Preparing replacement directories…"),
    CLEARING_REPLACEMENT_DIRECTORY("Clearing replacement directory…"),
    INSTALLING_VIDEOS("Installing videos…"),
    INSTALLING_IMAGES("Installing images…"),
    INSTALLING_CONFIGURATION("Installing configuration…"),
    VALIDATING_IMPORTED_FILES("Validating imported files…"),
    ACTIVATING_MATCH("Activating match…"),
    FINALISING("Finalising installation…")
}
