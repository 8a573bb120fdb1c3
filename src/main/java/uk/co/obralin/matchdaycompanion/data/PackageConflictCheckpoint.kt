/*
 * Names two package-conflict checkpoints: file-versus-directory detection and structure
 * validation.
 */
package uk.co.obralin.matchdaycompanion.data

enum class PackageConflictCheckpoint {
    DETECT_FILE_DIRECTORY_CONFLICT,
    PACKAGE_STRUCTURE_VALIDATOR,
}
