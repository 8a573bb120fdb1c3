/*
 * Records a direct query on a scan callback URI and its outcome.
 */
package uk.co.obralin.matchdaycompanion.data

data class ScanUriDirectQueryResult(
    val scanCallbackUri: String?,
    val querySucceeded: Boolean,
    val rowCount: Int,
    val columns: List<Map<String, String?>>,
    val openInputStreamSucceeded: Boolean?,
    val queryError: String?,
)
