/*
 * Outcome of one file write: new install, replacement, or failure.
 */
package uk.co.obralin.matchdaycompanion.data

enum class FileWriteOutcome { INSTALLED, REPLACED, FAILED }
