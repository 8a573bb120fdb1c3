/*
 * Lists the three install operations that an install report can record.
 */
package uk.co.obralin.matchdaycompanion.data

enum class MediaAssetInstallOperation {
    OVERWRITE_IN_PLACE,
    DELETE_AND_REINSERT,
    INSERT_NEW,
}
