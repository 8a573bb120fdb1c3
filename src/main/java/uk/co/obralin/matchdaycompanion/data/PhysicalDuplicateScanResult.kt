/*
 * Records a file's path, existence, readability and scan outcome along with the MediaStore rows
 * found after the scan; lookupInvestigation defaults to null, so callers can omit it.
 */
package uk.co.obralin.matchdaycompanion.data

data class PhysicalDuplicateScanResult(
    val absolutePath: String,
    val displayName: String,
    val exists: Boolean,
    val readable: Boolean,
    val scanCallbackUri: String?,
    val scanFailed: Boolean,
    val mediaStoreRowsAfterScan: List<PhysicalDuplicateMediaStoreRow>,
    val lookupInvestigation: PhysicalDuplicateLookupInvestigation? = null,
)
