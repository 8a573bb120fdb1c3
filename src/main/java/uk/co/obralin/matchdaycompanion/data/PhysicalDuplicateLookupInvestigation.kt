/*
 * Bundles MediaStore lookup probes, an optional scan-URI direct query result, and a diagnosis
 * string.
 */
package uk.co.obralin.matchdaycompanion.data

data class PhysicalDuplicateLookupInvestigation(
    val probes: List<MediaStoreLookupProbeResult>,
    val scanUriDirectQuery: ScanUriDirectQueryResult?,
    val diagnosis: String,
)
