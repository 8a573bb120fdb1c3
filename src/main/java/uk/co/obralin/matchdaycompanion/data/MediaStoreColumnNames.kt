/*
 * Exposes the Android MediaStore column names for display name, MIME type, relative path,
 * modification date and pending state as compile-time constants in one object.
 */
package uk.co.obralin.matchdaycompanion.data

import android.provider.MediaStore

object MediaStoreColumnNames {
    const val DISPLAY_NAME = MediaStore.MediaColumns.DISPLAY_NAME
    const val MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE
    const val RELATIVE_PATH = MediaStore.MediaColumns.RELATIVE_PATH
    const val DATE_MODIFIED = MediaStore.MediaColumns.DATE_MODIFIED
    const val IS_PENDING = MediaStore.MediaColumns.IS_PENDING
}
