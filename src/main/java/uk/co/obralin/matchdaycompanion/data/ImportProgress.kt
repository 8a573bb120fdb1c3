/*
 * Holds one snapshot of install progress for display, with text derived from the current step and
 * the file counters.
 */
package uk.co.obralin.matchdaycompanion.data

data class ImportProgress(
    val step: ImportProgressStep,
    val filesCompleted: Int = 0,
    val filesTotal: Int = 0,
    val packageInfo: String? = null,
    val statusMessage: String? = null
) {
    /**
     * A non-null statusMessage overrides the step's default text.
     */
    val stageMessage: String
        get() = statusMessage ?: step.message

    /**
     * Returns null when filesTotal is zero or negative. For example, 3 and 10 give "Installing 3
     * of 10 files".
     */
    val fileProgressLabel: String?
        get() = if (filesTotal > 0) {
            "Installing $filesCompleted of $filesTotal files"
        } else {
            null
        }
}
