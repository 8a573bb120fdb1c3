/*
 * Lists the four outcomes a physical duplicate diagnostic can report.
 */
package uk.co.obralin.matchdaycompanion.data

enum class PhysicalDuplicateDiagnosticOutcome {
    SCAN_CREATED_MEDIASTORE_ROW,
    SAF_ONLY_ACCESS,
    OUTSIDE_MANAGEABLE_ACCESS,
    FILE_NO_LONGER_PRESENT,
}
