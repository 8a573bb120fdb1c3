/*
 * Captures one diagnostic MediaStore query: its inputs, its rows as column-to-value maps, and any
 * error text.
 */
package uk.co.obralin.matchdaycompanion.data

data class MediaStoreLookupProbeResult(
    val probeName: String,
    val collectionUri: String,
    val selection: String?,
    val selectionArgs: List<String>,
    val projection: List<String>,
    val rowCount: Int,
    val rows: List<Map<String, String?>>,
    val queryError: String?,
)
