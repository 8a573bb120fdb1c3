/*
 * Three kinds of recorded path: file, directory and inferred directory.
 */
package uk.co.obralin.matchdaycompanion.data

internal enum class RecordedPathType {
    FILE,

    DIRECTORY,

    INFERRED_DIRECTORY,
}
