/*
 * Holds a selection clause and its arguments for a replacement directory query.
 */
package uk.co.obralin.matchdaycompanion.data

data class ReplacementDirectoryQuerySpec(
    val selection: String,
    val selectionArgs: List<String>,
)
