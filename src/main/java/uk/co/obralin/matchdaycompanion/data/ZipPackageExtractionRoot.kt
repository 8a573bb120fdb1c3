/*
 * Root path reported as the extraction destination; it is UnsafeZipEntryDiagnostic's default.
 */
package uk.co.obralin.matchdaycompanion.data

const val ZIP_PACKAGE_EXTRACTION_ROOT = "/"
