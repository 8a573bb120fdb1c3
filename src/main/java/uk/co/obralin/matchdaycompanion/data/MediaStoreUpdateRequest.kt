/*
 * Every field defaults to null, so callers set only what they change.
 */
package uk.co.obralin.matchdaycompanion.data

data class MediaStoreUpdateRequest(
    val pending: Boolean? = null,
    val mimeType: String? = null,
    val dateModifiedEpochSeconds: Long? = null,
)
