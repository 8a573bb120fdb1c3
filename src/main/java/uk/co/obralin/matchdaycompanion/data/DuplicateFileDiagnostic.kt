/*
 * Builds a plain-text diagnostic report on how a fixed set of video filenames appears in the
 * device's shared storage, both as MediaStore.Files rows and as files on disk. queryMediaStoreRows
 * looks up each exact display name, with a column set chosen by SDK level, and turns each cursor
 * row into a DuplicateFileDiagnosticRow. physicalPathsForFilename and checkPhysicalFile test each
 * candidate path under the public Movies directory. formatReport then merges rows keyed by
 * filename with the physical checks into one block, which logReport writes to the debug log. Apart
 * from the constants, no state is shared between these steps.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

object DuplicateFileDiagnostic {
    /**
     * Appears only in the report header; the query itself builds its URI through
     * MediaStore.Files.getContentUri("external").
     */
    const val FILES_COLLECTION_URI = "content://media/external/file"
    /**
     * The name is bound through the single placeholder, so names with spaces or parentheses match
     * exactly and need no escaping.
     */
    const val DISPLAY_NAME_SELECTION = "_display_name = ?"
    const val LOG_BLOCK_START = "===== DUPLICATE FILE DIAGNOSTIC ====="
    const val LOG_BLOCK_END = "====================================="

    // Intentionally does nothing; the diagnostic report is not collected here.
    fun run(context: Context, replacementDirectories: List<String>) {
    }

    /**
     * Walks TARGET_FILENAMES in order, so a map key or physical check for any other name is never
     * printed. For example, a name with no rows and one existing physical check prints "No
     * MediaStore row found for:" and the name, then its check, then the physical-only line.
     */
    internal fun formatReport(
        mediaStoreRows: Map<String, List<DuplicateFileDiagnosticRow>>,
        physicalChecks: List<DuplicateFilePhysicalCheck>,
        replacementDirectories: List<String>,
    ): String = buildString {
        appendLine(LOG_BLOCK_START)
        appendLine("Replacement directories pending verification: ${replacementDirectories.joinToString()}")
        appendLine("MediaStore collection: $FILES_COLLECTION_URI")
        appendLine("MediaStore selection: $DISPLAY_NAME_SELECTION")
        appendLine()

        TARGET_FILENAMES.forEach { filename ->
            appendLine("Filename: $filename")
            // A filename that is absent from the map is treated the same as one with an empty row
            // list.
            val rows = mediaStoreRows[filename].orEmpty()
            if (rows.isEmpty()) {
                appendLine("No MediaStore row found for:")
                appendLine(filename)
            } else {
                // A failed query still yields one row with id -1 and the error text in contentUri,
                // so it is listed here rather than as missing.
                appendLine("MediaStore rows found: ${rows.size}")
                rows.forEachIndexed { index, row ->
                    appendLine("Row ${index + 1}:")
                    appendLine("  _ID: ${row.id}")
                    appendLine("  DISPLAY_NAME: ${row.displayName}")
                    // These fields are null both for a SQL NULL and for a column left out of the
                    // projection on older SDK levels, so the placeholders cannot tell the two
                    // apart.
                    appendLine("  RELATIVE_PATH: ${row.relativePath ?: "(null)"}")
                    appendLine("  DATA: ${row.dataPath ?: "(null or unavailable)"}")
                    appendLine("  VOLUME_NAME: ${row.volumeName ?: "(null or unavailable)"}")
                    appendLine("  MIME_TYPE: ${row.mimeType ?: "(null)"}")
                    appendLine("  IS_PENDING: ${row.isPending?.toString() ?: "(unavailable)"}")
                    appendLine("  IS_TRASHED: ${row.isTrashed?.toString() ?: "(unavailable)"}")
                    appendLine("  DATE_ADDED: ${row.dateAdded?.toString() ?: "(null)"}")
                    appendLine("  DATE_MODIFIED: ${row.dateModified?.toString() ?: "(null)"}")
                    appendLine("  OWNER_PACKAGE_NAME: ${row.ownerPackageName ?: "(null or unavailable)"}")
                    appendLine("  content URI: ${row.contentUri}")
                }
            }

            val physicalRows = physicalChecks.filter { it.displayName == filename }
            appendLine("Physical file checks:")
            if (physicalRows.isEmpty()) {
                appendLine("  (none)")
            } else {
                physicalRows.forEach { check ->
                    appendLine("  Path: ${check.absolutePath}")
                    appendLine("  Exists: ${check.exists}")
                    appendLine("  Readable: ${check.readable}")
                    appendLine("  Outcome: ${check.checkOutcome}")
                }
            }
            // Flags a name whose file is present on disk but which the query returned no row for.
            // A failed query counts as a row, so it suppresses this line.
            if (physicalRows.any { it.exists } && rows.isEmpty()) {
                appendLine("Physical-only file: exists on disk but no MediaStore.Files row was returned")
            }
            appendLine()
        }
        // The loop ends each filename with a blank line; trimEnd removes the trailing newline
        // after this footer.
        appendLine(LOG_BLOCK_END)
    }.trimEnd()

    /**
     * Each name is queried and checked separately, and the report follows this order.
     */
    val TARGET_FILENAMES = listOf("RedCard (1).mp4", "ExtraTime-2ndHalf (1).mp4")

    private fun queryMediaStoreRows(context: Context, displayName: String): List<DuplicateFileDiagnosticRow> {
        // The same URI is reused below to build each row's content URI from its _ID.
        val uri = MediaStore.Files.getContentUri("external")
        val projection = buildProjection()
        return try {
            // A null cursor becomes an empty list through orEmpty, and use closes the cursor once
            // the rows are copied.
            context.contentResolver.query(
                uri,
                projection,
                DISPLAY_NAME_SELECTION,
                arrayOf(displayName),
                null,
            )?.use { cursor ->
                buildList {
                    // _ID and DISPLAY_NAME are projected on every SDK level, so a missing one
                    // throws into the catch below. The other columns use getColumnIndex, which
                    // gives -1 when absent, and the readOptional helpers turn -1 into null.
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val relativePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val volumeNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
                    val mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    val isPendingColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                    val isTrashedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_TRASHED)
                    val dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                    val dateModifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                    val ownerPackageNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        // IS_PENDING and IS_TRASHED are mapped so that any nonzero int is true; a
                        // missing column or NULL stays null.
                        add(
                            DuplicateFileDiagnosticRow(
                                id = id,
                                displayName = cursor.getString(displayNameColumn),
                                relativePath = cursor.readOptionalString(relativePathColumn),
                                dataPath = cursor.readOptionalString(dataColumn),
                                volumeName = cursor.readOptionalString(volumeNameColumn),
                                mimeType = cursor.readOptionalString(mimeTypeColumn),
                                isPending = cursor.readOptionalInt(isPendingColumn)?.let { it != 0 },
                                isTrashed = cursor.readOptionalInt(isTrashedColumn)?.let { it != 0 },
                                dateAdded = cursor.readOptionalLong(dateAddedColumn),
                                dateModified = cursor.readOptionalLong(dateModifiedColumn),
                                ownerPackageName = cursor.readOptionalString(ownerPackageNameColumn),
                                contentUri = ContentUris.withAppendedId(uri, id).toString(),
                            )
                        )
                    }
                }
            }.orEmpty()
        } catch (error: Exception) {
            // Instead of propagating the failure, returns one placeholder row with id -1 and the
            // exception message in contentUri, so the report shows the error under that filename.
            listOf(
                DuplicateFileDiagnosticRow(
                    id = -1,
                    displayName = displayName,
                    relativePath = null,
                    dataPath = null,
                    volumeName = null,
                    mimeType = null,
                    isPending = null,
                    isTrashed = null,
                    dateAdded = null,
                    dateModified = null,
                    ownerPackageName = null,
                    contentUri = "query failed: ${error.message}",
                )
            )
        }
    }

    /**
     * Below Q only five columns are requested. Q adds RELATIVE_PATH, IS_PENDING and DATA, making
     * eight, and R adds VOLUME_NAME, IS_TRASHED and OWNER_PACKAGE_NAME, making eleven.
     */
    private fun buildProjection(): Array<String> = buildList {
        add(MediaStore.MediaColumns._ID)
        add(MediaStore.MediaColumns.DISPLAY_NAME)
        add(MediaStore.MediaColumns.MIME_TYPE)
        add(MediaStore.MediaColumns.DATE_ADDED)
        add(MediaStore.MediaColumns.DATE_MODIFIED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.MediaColumns.RELATIVE_PATH)
            add(MediaStore.MediaColumns.IS_PENDING)
            add(@Suppress("DEPRECATION") MediaStore.MediaColumns.DATA)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            add(MediaStore.MediaColumns.VOLUME_NAME)
            add(MediaStore.MediaColumns.IS_TRASHED)
            add(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
        }
    }.toTypedArray()

    /** Physical paths to check for a filename, one per replacement directory under Movies/Match Day/. */
    internal fun physicalPathsForFilename(
        displayName: String,
        replacementDirectories: List<String>,
    ): List<String> {
        // toSet drops duplicates and keeps first-seen order, so ["home-kit", "home-kit"] gives one
        // path, "Movies/Match Day/home-kit/<name>". An empty list falls back to the two default
        // directories.
        val knownDirectories = replacementDirectories.toSet().ifEmpty {
            setOf("home-kit", "away-kit")
        }
        return knownDirectories.map { directory ->
            "Movies/Match Day/$directory/$displayName"
        }
    }

    /**
     * Resolves a "Movies/..." relative path against the public Movies directory and records
     * whether the file exists and can be read.
     */
    private fun checkPhysicalFile(
        context: Context,
        displayName: String,
        relativeMoviesPath: String,
    ): DuplicateFilePhysicalCheck {
        @Suppress("DEPRECATION")
        val moviesRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // Paths from physicalPathsForFilename start with "Movies/", so "Movies/Match
        // Day/home-kit/x.mp4" becomes "Match Day/home-kit/x.mp4" under moviesRoot. A path without
        // that prefix is used unchanged.
        val relativeFromMovies = relativeMoviesPath.removePrefix("Movies/")
        val file = File(moviesRoot, relativeFromMovies)
        val absolutePath = file.absolutePath

        return try {
            val exists = file.exists()
            // Readability is only queried for an existing file, so a missing file reports false
            // for both fields.
            val readable = exists && file.canRead()
            val outcome = when {
                !exists -> "File does not exist at this path"
                !readable -> "File exists but is not readable"
                else -> "File exists and is readable"
            }
            DuplicateFilePhysicalCheck(
                displayName = displayName,
                absolutePath = absolutePath,
                exists = exists,
                readable = readable,
                checkOutcome = outcome,
            )
        } catch (error: SecurityException) {
            // Only a SecurityException is caught; the check is then recorded as neither existing
            // nor readable, with the message kept in the outcome.
            DuplicateFilePhysicalCheck(
                displayName = displayName,
                absolutePath = absolutePath,
                exists = false,
                readable = false,
                checkOutcome = "Physical path check blocked: ${error.message}",
            )
        }
    }

    /**
     * A negative index means the column was not projected, and it is returned as null instead of
     * being read.
     */
    private fun Cursor.readOptionalString(columnIndex: Int): String? =
        if (columnIndex < 0 || isNull(columnIndex)) null else getString(columnIndex)

    private fun Cursor.readOptionalInt(columnIndex: Int): Int? =
        if (columnIndex < 0 || isNull(columnIndex)) null else getInt(columnIndex)

    private fun Cursor.readOptionalLong(columnIndex: Int): Long? =
        if (columnIndex < 0 || isNull(columnIndex)) null else getLong(columnIndex)

    private fun logReport(report: String) {
        Log.d("CRFCZipImport", report)
    }
}
