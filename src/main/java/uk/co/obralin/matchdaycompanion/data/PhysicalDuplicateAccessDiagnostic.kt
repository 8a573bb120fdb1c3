/*
 * Investigates why particular video files under Movies/Match Day on shared storage may not show up
 * in MediaStore, and builds a text report of the findings. For each target path,
 * runMediaScanDiagnostic checks the file on disk, asks MediaScannerConnection to index it and
 * waits for the callback. It then queries MediaStore by display name and runs
 * runLookupInvestigation, whose seven collection probes and direct callback-URI query feed
 * diagnoseLookupFailure. Separate helpers list persisted SAF permissions and DocumentFile
 * visibility inside a granted tree. classifyOutcome reduces each file to one outcome, and
 * formatReport renders every result list into one block framed by the LOG_BLOCK markers.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Diagnostic helpers for locating physical duplicate videos under Movies/Match Day
 * through the file system, MediaScanner/MediaStore and SAF tree permissions.
 */
object PhysicalDuplicateAccessDiagnostic {

    /**
     * Opening marker of the report; formatReport writes it first and closes the report with
     * LOG_BLOCK_END.
     */
    const val LOG_BLOCK_START = "===== PHYSICAL DUPLICATE ACCESS DIAGNOSTIC ====="
    const val LOG_BLOCK_END = "================================================"
    /**
     * Passed to scanFile as the MIME type for every scanned path, whatever the file's real
     * content.
     */
    const val SCAN_MIME_TYPE = "video/mp4"
    /**
     * Raw SQL fragment with a literal column name; the probes that search by name all reuse it as
     * their selection, either alone or after a relative_path clause.
     */
    const val DISPLAY_NAME_SELECTION = "_display_name = ?"
    /**
     * Parsed only in the pre-Q branch of queryMediaStoreRowsByDisplayName; on Q and later the
     * Files collection URI comes from MediaStore.Files.getContentUri.
     */
    const val FILES_COLLECTION_URI = "content://media/external/file"

    /**
     * Three absolute paths. Two of them share the display name "RedCard (1).mp4" in different kit
     * folders, so a lookup by display name alone cannot tell those two files apart.
     */
    val TARGET_PHYSICAL_PATHS = listOf(
        "/storage/emulated/0/Movies/Match Day/home-kit/RedCard (1).mp4",
        "/storage/emulated/0/Movies/Match Day/home-kit/ExtraTime-2ndHalf (1).mp4",
        "/storage/emulated/0/Movies/Match Day/away-kit/RedCard (1).mp4"
    )

    fun run(context: Context) {
        // No diagnostic steps are executed from here.
    }

    /**
     * Runs the checks for one path in order: file system, scanner callback, MediaStore rows by
     * name, then the lookup investigation. It blocks the calling thread for up to 30 seconds while
     * it waits for the scanner.
     */
    private fun runMediaScanDiagnostic(context: Context, absolutePath: String): PhysicalDuplicateScanResult {
        val file = File(absolutePath)
        val exists = file.exists()
        // canRead is only consulted when the file exists, so a missing file always reports
        // readable = false.
        val readable = exists && file.canRead()
        val displayName = displayNameFromAbsolutePath(absolutePath)

        // A missing file returns early, so there is no scan, no MediaStore query and no lookup
        // investigation for it.
        if (!exists) {
            return PhysicalDuplicateScanResult(
                absolutePath = absolutePath,
                displayName = displayName,
                exists = false,
                readable = false,
                scanCallbackUri = null,
                scanFailed = false,
                mediaStoreRowsAfterScan = emptyList()
            )
        }

        // The latch lets this thread wait for the scanner callback, which is delivered
        // asynchronously. The callback counts it down once.
        val latch = CountDownLatch(1)
        var scanCallbackUri: String? = null
        var scanFailed = false

        try {
            // Only one path and one MIME type are passed, so the callback is expected at most once
            // for this call.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(absolutePath),
                arrayOf(SCAN_MIME_TYPE)
            ) { _, uri ->
                scanCallbackUri = uri?.toString()
                // Counts down even when the scanner reports a null URI, so a scan that indexed
                // nothing still releases the wait at once.
                latch.countDown()
            }

            // A timeout only sets scanFailed. scanCallbackUri stays null unless the callback has
            // already written it.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                scanFailed = true
            }
        } catch (e: Exception) {
            scanFailed = true
            // The "scan failed:" prefix is a marker: queryScanCallbackUriDirectly checks for it
            // and treats such text as no usable URI.
            scanCallbackUri = "scan failed: ${e.message}"
        }

        // Both MediaStore steps run only on API 29 (Q) and later. On older devices the rows are
        // empty and the investigation is null, which formatReport prints as "(not performed)".
        val rows = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryMediaStoreRowsByDisplayName(context, displayName)
        } else {
            emptyList()
        }
        val lookupInvestigation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runLookupInvestigation(context, absolutePath, displayName, scanCallbackUri)
        } else {
            null
        }

        return PhysicalDuplicateScanResult(
            absolutePath = absolutePath,
            displayName = displayName,
            exists = exists,
            readable = readable,
            scanCallbackUri = scanCallbackUri,
            scanFailed = scanFailed,
            mediaStoreRowsAfterScan = rows,
            lookupInvestigation = lookupInvestigation
        )
    }

    /**
     * Runs seven fixed MediaStore queries plus a direct query on the scanner's URI, then reduces
     * them to one diagnosis string. For a path outside Movies/Match Day, both relative-path values
     * are empty strings, so the relative-path probes search for an empty relative_path.
     */
    private fun runLookupInvestigation(
        context: Context,
        absolutePath: String,
        displayName: String,
        scanCallbackUri: String?
    ): PhysicalDuplicateLookupInvestigation {
        // This is the directory only, with a trailing slash. Example:
        // ".../Movies/Match Day/home-kit/RedCard (1).mp4" gives "Movies/Match Day/home-kit/", and
        // the next line gives "Movies/Match Day/home-kit".
        val relativePathWithTrailingSlash = relativePathFromAbsolutePath(absolutePath)
        val relativePathWithoutTrailingSlash = relativePathWithTrailingSlash.trimEnd('/')
        // Files covers every media type in the external volume, while Video.Media only exposes
        // video rows. Probing both shows whether a row exists in one view but not the other.
        val filesCollection = MediaStore.Files.getContentUri("external").toString()
        val videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()
        // Every probe and the direct query request this same column list, so their printed rows
        // can be compared column by column.
        val extendedProjection = buildExtendedMediaStoreProjection()

        // The first two probe names must stay exactly as written, because diagnoseLookupFailure
        // finds those probes by name. The list runs name-only probes first, then relative path
        // with and without a trailing slash, then the _data absolute path.
        val probes = listOf(
            runCollectionProbe(
                context = context,
                probeName = "Files by DISPLAY_NAME",
                collectionUri = filesCollection,
                selection = DISPLAY_NAME_SELECTION,
                selectionArgs = listOf(displayName),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Video.Media by DISPLAY_NAME",
                collectionUri = videoCollection,
                selection = DISPLAY_NAME_SELECTION,
                selectionArgs = listOf(displayName),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Files by RELATIVE_PATH + DISPLAY_NAME (with slash)",
                collectionUri = filesCollection,
                selection = "relative_path = ? AND $DISPLAY_NAME_SELECTION",
                selectionArgs = listOf(relativePathWithTrailingSlash, displayName),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Files by RELATIVE_PATH + DISPLAY_NAME (no slash)",
                collectionUri = filesCollection,
                selection = "relative_path = ? AND $DISPLAY_NAME_SELECTION",
                selectionArgs = listOf(relativePathWithoutTrailingSlash, displayName),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Video.Media by RELATIVE_PATH + DISPLAY_NAME (with slash)",
                collectionUri = videoCollection,
                selection = "relative_path = ? AND $DISPLAY_NAME_SELECTION",
                selectionArgs = listOf(relativePathWithTrailingSlash, displayName),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Files by DATA absolute path",
                collectionUri = filesCollection,
                selection = "_data = ?",
                selectionArgs = listOf(absolutePath),
                projection = extendedProjection
            ),
            runCollectionProbe(
                context = context,
                probeName = "Video.Media by DATA absolute path",
                collectionUri = videoCollection,
                selection = "_data = ?",
                selectionArgs = listOf(absolutePath),
                projection = extendedProjection
            )
        )

        // Queries the URI that scanFile returned. A row here that is missing from the collection
        // probes points to a lookup problem rather than an indexing problem.
        val directQuery = queryScanCallbackUriDirectly(
            context = context,
            scanCallbackUri = scanCallbackUri,
            projection = extendedProjection
        )

        val diagnosis = diagnoseLookupFailure(probes, directQuery)

        return PhysicalDuplicateLookupInvestigation(
            probes = probes,
            scanUriDirectQuery = directQuery,
            diagnosis = diagnosis
        )
    }

    /**
     * Runs one query and records it in a MediaStoreLookupProbeResult together with the query
     * inputs. A null cursor or a thrown exception becomes a zero-row result whose queryError says
     * why, so one failing probe never stops the others.
     */
    private fun runCollectionProbe(
        context: Context,
        probeName: String,
        collectionUri: String,
        selection: String,
        selectionArgs: List<String>,
        projection: Array<String>
    ): MediaStoreLookupProbeResult {
        return try {
            val uri = Uri.parse(collectionUri)
            val cursor = context.contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs.toTypedArray(),
                null
            ) ?: return MediaStoreLookupProbeResult(
                probeName = probeName,
                collectionUri = collectionUri,
                selection = selection,
                selectionArgs = selectionArgs,
                projection = projection.toList(),
                rowCount = 0,
                rows = emptyList(),
                queryError = "query returned null cursor"
            )

            // cursor.use closes the cursor after rowCount and all rows have been read from it.
            cursor.use { c ->
                MediaStoreLookupProbeResult(
                    probeName = probeName,
                    collectionUri = collectionUri,
                    selection = selection,
                    selectionArgs = selectionArgs,
                    projection = projection.toList(),
                    rowCount = c.count,
                    rows = readAllCursorRows(c, projection),
                    queryError = null
                )
            }
        } catch (e: Exception) {
            // e.message can be null, in which case queryError is null and the report shows no
            // error line even though the query threw.
            MediaStoreLookupProbeResult(
                probeName = probeName,
                collectionUri = collectionUri,
                selection = selection,
                selectionArgs = selectionArgs,
                projection = projection.toList(),
                rowCount = 0,
                rows = emptyList(),
                queryError = e.message
            )
        }
    }

    /**
     * Queries the scanner's URI with no selection and then tries to open its content. It reports
     * both outcomes separately, because metadata can be visible while the content cannot be read.
     */
    private fun queryScanCallbackUriDirectly(
        context: Context,
        scanCallbackUri: String?,
        projection: Array<String>
    ): ScanUriDirectQueryResult {
        // Null, blank and "scan failed:" text all skip the query. querySucceeded stays false while
        // the original callback text is kept.
        if (scanCallbackUri.isNullOrBlank() || scanCallbackUri.startsWith("scan failed:")) {
            return ScanUriDirectQueryResult(
                scanCallbackUri = scanCallbackUri,
                querySucceeded = false,
                rowCount = 0,
                columns = emptyList(),
                openInputStreamSucceeded = null,
                queryError = "No usable scan callback URI"
            )
        }

        return try {
            val uri = Uri.parse(scanCallbackUri)
            // A null cursor gives an empty row list but still counts as querySucceeded = true;
            // only a thrown exception marks the query as failed.
            val rows = context.contentResolver.query(
                uri,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                readAllCursorRows(cursor, projection)
            } ?: emptyList()

            // Stays false when openInputStream returns null, because the use block that sets true
            // only runs for a non-null stream.
            var openInputStreamSucceeded: Boolean? = false
            try {
                // The stream is opened only to prove access; use closes it immediately and no
                // bytes are read.
                context.contentResolver.openInputStream(uri)?.use {
                    openInputStreamSucceeded = true
                }
            } catch (_: Exception) {
                openInputStreamSucceeded = false
            }

            ScanUriDirectQueryResult(
                scanCallbackUri = scanCallbackUri,
                querySucceeded = true,
                rowCount = rows.size,
                columns = rows,
                openInputStreamSucceeded = openInputStreamSucceeded,
                queryError = null
            )
        } catch (e: Exception) {
            // Reached when Uri.parse or the query throws. openInputStream is then never attempted,
            // so its result is null, which formatReport prints as no line at all.
            ScanUriDirectQueryResult(
                scanCallbackUri = scanCallbackUri,
                querySucceeded = false,
                rowCount = 0,
                columns = emptyList(),
                openInputStreamSucceeded = null,
                queryError = e.message
            )
        }
    }

    /**
     * Turns every cursor row into a map keyed by projection name, with every value as text.
     * Example: an INTEGER _size of 1048576 becomes "1048576", a SQL NULL becomes null, and a
     * projection column the cursor lacks becomes "(column unavailable)".
     */
    private fun readAllCursorRows(cursor: Cursor, projection: Array<String>): List<Map<String, String?>> {
        val rows = mutableListOf<Map<String, String?>>()
        // moveToFirst handles the empty cursor up front, so the do-while below only runs when at
        // least one row exists.
        if (!cursor.moveToFirst()) return rows

        // Column indices are looked up once, before the loop. getColumnIndex returns -1 for a
        // missing column, which the loop checks for each field.
        val indices = projection.map { cursor.getColumnIndex(it) }
        do {
            val row = mutableMapOf<String, String?>()
            for (i in projection.indices) {
                val fieldName = projection[i]
                val columnIndex = indices[i]
                row[fieldName] = when {
                    columnIndex < 0 -> "(column unavailable)"
                    cursor.isNull(columnIndex) -> null
                    else -> when (cursor.getType(columnIndex)) {
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(columnIndex).toString()
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(columnIndex)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(columnIndex).toString()
                        else -> cursor.getString(columnIndex)
                    }
                }
            }
            // Each row gets a fresh map, so the maps stored in rows are never shared or
            // overwritten.
            rows.add(row)
        } while (cursor.moveToNext())

        return rows
    }

    /**
     * Builds the column list that grows with the device API level: 7 base columns, 9 on Q, and 12
     * on R and later. distinct keeps any repeated constant from appearing twice.
     */
    private fun buildExtendedMediaStoreProjection(): Array<String> {
        val fields = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fields += MediaStore.MediaColumns.RELATIVE_PATH
            fields += MediaStore.MediaColumns.IS_PENDING
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fields += MediaStore.MediaColumns.VOLUME_NAME
            fields += MediaStore.MediaColumns.IS_TRASHED
            fields += MediaStore.MediaColumns.OWNER_PACKAGE_NAME
        }
        return fields.distinct().toTypedArray()
    }

    /**
     * Returns one typed row for each MediaStore file entry whose display name matches. Any
     * exception, including a missing _ID or DISPLAY_NAME column, gives an empty list that looks
     * the same as "no rows found".
     */
    private fun queryMediaStoreRowsByDisplayName(
        context: Context,
        displayName: String
    ): List<PhysicalDuplicateMediaStoreRow> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Files.getContentUri("external")
        } else {
            Uri.parse(FILES_COLLECTION_URI)
        }

        val projection = buildMediaStoreProjection()
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(displayName)

        return try {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                val rows = mutableListOf<PhysicalDuplicateMediaStoreRow>()
                // _ID and DISPLAY_NAME are required, so getColumnIndexOrThrow throws if they are
                // absent. The other columns are optional and read as null when their index is -1
                // or their value is NULL.
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val relativePathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                val mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val ownerPackageIndex = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
                val volumeNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)

                // The cursor starts before the first row, so moveToNext alone visits every row and
                // skips the loop for an empty result.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIndex)
                    val queriedDisplayName = cursor.getString(displayNameIndex)
                    val relativePath = if (relativePathIndex >= 0 && !cursor.isNull(relativePathIndex)) {
                        cursor.getString(relativePathIndex)
                    } else null
                    val mimeType = if (mimeTypeIndex >= 0 && !cursor.isNull(mimeTypeIndex)) {
                        cursor.getString(mimeTypeIndex)
                    } else null
                    val ownerPackageName = if (ownerPackageIndex >= 0 && !cursor.isNull(ownerPackageIndex)) {
                        cursor.getString(ownerPackageIndex)
                    } else null
                    val volumeName = if (volumeNameIndex >= 0 && !cursor.isNull(volumeNameIndex)) {
                        cursor.getString(volumeNameIndex)
                    } else null

                    // The content URI is built from the Files collection and the row id, for
                    // example the collection URI with "/42" appended for _ID 42, even when the row
                    // is a video.
                    val contentUri = ContentUris.withAppendedId(collection, id).toString()

                    rows.add(
                        PhysicalDuplicateMediaStoreRow(
                            id = id,
                            displayName = queriedDisplayName,
                            relativePath = relativePath,
                            mimeType = mimeType,
                            ownerPackageName = ownerPackageName,
                            volumeName = volumeName,
                            contentUri = contentUri
                        )
                    )
                }
                rows
            } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A smaller column list than the extended one, with 3, 4 or 6 columns depending on the API
     * level. Its names must match the optional lookups in queryMediaStoreRowsByDisplayName.
     */
    private fun buildMediaStoreProjection(): Array<String> {
        val fields = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fields += MediaStore.MediaColumns.RELATIVE_PATH
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fields += MediaStore.MediaColumns.OWNER_PACKAGE_NAME
            fields += MediaStore.MediaColumns.VOLUME_NAME
        }
        return fields.toTypedArray()
    }

    /**
     * Lists every persisted grant the app holds. isPersisted is always true because this list only
     * ever contains persisted grants.
     */
    private fun inspectPersistedUriPermissions(context: Context): List<PersistedUriPermissionDiagnostic> {
        return context.contentResolver.persistedUriPermissions.map { permission ->
            PersistedUriPermissionDiagnostic(
                uri = permission.uri.toString(),
                isReadPermission = permission.isReadPermission,
                isWritePermission = permission.isWritePermission,
                isPersisted = true,
                targetsMoviesMatchDay = persistedUriTargetsMoviesMatchDay(permission.uri.toString())
            )
        }
    }

    /**
     * Checks, inside a granted SAF tree, whether each target file name can be seen in the home-kit
     * and away-kit subfolders. Every target that belongs to a folder gets exactly one entry marked
     * visible or not, and extra entries appear for target names found in a folder they were not
     * listed under.
     */
    private fun enumerateDuplicateVisibility(
        context: Context,
        treeUri: Uri
    ): List<DocumentFileVisibilityDiagnostic> {
        // fromTreeUri can return null, for example on platforms without tree support; an empty
        // result is then printed as "(not applicable)".
        val tree = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        // A set of names, so "RedCard (1).mp4" appears once even though two target paths use it.
        // fileNameBelongsToDirectory restores the per-folder link.
        val targetFileNames = TARGET_PHYSICAL_PATHS.map { displayNameFromAbsolutePath(it) }.toSet()
        val results = mutableListOf<DocumentFileVisibilityDiagnostic>()

        listOf("home-kit", "away-kit").forEach { directoryName ->
            val folder = tree.findFile(directoryName)
            // A missing folder, or a folder that is not a directory, records every target that
            // belongs to it as not visible. Example: a missing away-kit gives one entry, for
            // "RedCard (1).mp4".
            if (folder == null || !folder.isDirectory) {
                targetFileNames.forEach { fileName ->
                    if (fileNameBelongsToDirectory(fileName, directoryName)) {
                        results += DocumentFileVisibilityDiagnostic(
                            treeUri = treeUri.toString(),
                            directoryName = directoryName,
                            fileName = fileName,
                            visible = false
                        )
                    }
                }
                // Leaves only this folder's lambda, so the loop moves on to the next folder name.
                return@forEach
            }

            // Any child whose name is in the target set is recorded, even if that name's path is
            // under the other folder. Children with null names are skipped.
            folder.listFiles().forEach { child ->
                val fileName = child.name ?: return@forEach
                if (fileName !in targetFileNames) return@forEach

                results += DocumentFileVisibilityDiagnostic(
                    treeUri = treeUri.toString(),
                    directoryName = directoryName,
                    fileName = fileName,
                    visible = child.exists(),
                    canWrite = child.canWrite(),
                    documentUri = child.uri.toString()
                )
            }

            // Adds invisible entries for targets that belong to this folder but were not found in
            // its listing. The check is per folder, so a file found in home-kit does not hide a
            // missing one in away-kit.
            targetFileNames
                .filter { fileNameBelongsToDirectory(it, directoryName) }
                .filter { fileName ->
                    results.none { diagnostic ->
                        diagnostic.directoryName == directoryName && diagnostic.fileName == fileName
                    }
                }
                .forEach { fileName ->
                    results += DocumentFileVisibilityDiagnostic(
                        treeUri = treeUri.toString(),
                        directoryName = directoryName,
                        fileName = fileName,
                        visible = false
                    )
                }
        }

        return results
    }

    /**
     * True when some target path has this display name and contains "/<directoryName>/". "RedCard
     * (1).mp4" matches both home-kit and away-kit, while "ExtraTime-2ndHalf (1).mp4" matches only
     * home-kit.
     */
    private fun fileNameBelongsToDirectory(fileName: String, directoryName: String): Boolean {
        return TARGET_PHYSICAL_PATHS.any { path ->
            displayNameFromAbsolutePath(path) == fileName && path.contains("/$directoryName/")
        }
    }

    /**
     * Gives null for a missing column (index below 0) or a NULL value, and the string value
     * otherwise.
     */
    private fun readOptionalString(cursor: Cursor, columnIndex: Int): String? {
        return if (columnIndex < 0 || cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
    }

    private fun logReport(report: String) {
        // Writes the whole report as one debug-level log entry under the tag as written.
        Log.d("CRFCZipImport", report)
    }

    /**
     * Example: ".../away-kit/RedCard (1).mp4" gives "RedCard (1).mp4". A string with no slash is
     * returned unchanged.
     */
    internal fun displayNameFromAbsolutePath(absolutePath: String): String {
        return absolutePath.substringAfterLast('/')
    }

    /**
     * Gives the MediaStore-style relative path of the file's folder, and "" when the path lacks
     * the case-sensitive "/Movies/Match Day/" marker. Example: ".../Movies/Match Day/a/b/x.mp4"
     * gives "Movies/Match Day/a/b/", and a file directly under Match Day gives "Movies/Match
     * Day/".
     */
    internal fun relativePathFromAbsolutePath(absolutePath: String): String {
        val marker = "/Movies/Match Day/"
        val markerIndex = absolutePath.indexOf(marker)
        if (markerIndex < 0) return ""
        val afterMarker = absolutePath.substring(markerIndex + marker.length)
        val directory = afterMarker.substringBeforeLast('/', missingDelimiterValue = "")
        return if (directory.isEmpty()) "Movies/Match Day/" else "Movies/Match Day/$directory/"
    }

    /**
     * Chooses one explanation by checking the cases in a fixed order and returning the first that
     * matches. The order matters because several cases can be true at once, for example a direct
     * query that returns rows while content opening also fails.
     */
    internal fun diagnoseLookupFailure(
        probes: List<MediaStoreLookupProbeResult>,
        scanUriDirectQuery: ScanUriDirectQueryResult?
    ): String {
        val filesDisplayNameProbe = probes.firstOrNull { it.probeName == "Files by DISPLAY_NAME" }
        val videoDisplayNameProbe = probes.firstOrNull { it.probeName == "Video.Media by DISPLAY_NAME" }

        // A missing name probe gives null, and null == 0 is false, so this case needs both name
        // probes to be present. Example: the direct query returns 1 row while both name probes
        // return 0, so this branch is chosen.
        if (scanUriDirectQuery != null &&
            scanUriDirectQuery.rowCount > 0 &&
            filesDisplayNameProbe?.rowCount == 0 &&
            videoDisplayNameProbe?.rowCount == 0
        ) {
            return """Likely cause: incorrect lookup query/collection mismatch.
The scan callback URI resolves directly, but filename-based
collection searches return no rows.
The scanned row may live in a different MediaStore view
(for example Video.Media) than the Files DISPLAY_NAME query.
""".trimEnd()
        }

        // Any non-null callback text whose query did not succeed ends up here, including "scan
        // failed:" text, which was never queried.
        if (scanUriDirectQuery != null &&
            !scanUriDirectQuery.querySucceeded &&
            scanUriDirectQuery.scanCallbackUri != null
        ) {
            return """Likely cause: scoped storage access restriction or stale URI.
scanFile() returned a URI, but direct query on that URI failed:
${scanUriDirectQuery.queryError ?: "(unknown)"}
""".trimEnd()
        }

        // Only reached when the first case did not match, meaning at least one name probe found
        // rows or is absent.
        if (scanUriDirectQuery != null &&
            scanUriDirectQuery.rowCount > 0 &&
            scanUriDirectQuery.openInputStreamSucceeded == false
        ) {
            return "Likely cause: scoped storage restriction. URI metadata is visible but content open failed."
        }

        // Covers rows found by any probe, including the name probes themselves when the direct
        // query has no rows.
        if (probes.any { it.rowCount > 0 }) {
            return "Lookup succeeded via alternate probe; original Files DISPLAY_NAME query alone is insufficient."
        }

        // A null direct query, or a timeout that left the URI null, lands here. A URI that was
        // queried successfully but returned zero rows falls through to the final message.
        if (scanUriDirectQuery == null || scanUriDirectQuery.scanCallbackUri == null) {
            return "Likely cause: MediaStore indexing did not produce a usable callback URI."
        }

        return """Likely cause: MediaStore indexing/query visibility mismatch.
No probe returned rows immediately after scan.
This may be indexing delay, hidden/private indexing,
or rows existing outside the queried collections.
""".trimEnd()
    }

    /**
     * Matches in a case-insensitive way after percent-decoding, so an encoded tree id such as
     * primary%3AMovies%2FMatch%20Day becomes "primary:movies/match day". A malformed percent
     * escape makes URLDecoder throw, and nothing in this method catches it.
     */
    internal fun persistedUriTargetsMoviesMatchDay(uriString: String): Boolean {
        val decoded = URLDecoder.decode(uriString, Charsets.UTF_8.name())
            .lowercase(Locale.ROOT)
        return decoded.contains("movies/match day") ||
            decoded.contains("movies:match day") ||
            decoded.contains("primary:movies/match day")
    }

    /**
     * Picks one outcome in priority order: file missing, then a row created by the scan, then SAF
     * visibility. Example: a file that exists, has no row but is visible through SAF gives
     * SAF_ONLY_ACCESS.
     */
    internal fun classifyOutcome(
        physicallyExists: Boolean,
        scanCreatedRow: Boolean,
        safVisible: Boolean
    ): PhysicalDuplicateDiagnosticOutcome {
        return when {
            !physicallyExists -> PhysicalDuplicateDiagnosticOutcome.FILE_NO_LONGER_PRESENT
            scanCreatedRow -> PhysicalDuplicateDiagnosticOutcome.SCAN_CREATED_MEDIASTORE_ROW
            safVisible -> PhysicalDuplicateDiagnosticOutcome.SAF_ONLY_ACCESS
            else -> PhysicalDuplicateDiagnosticOutcome.OUTSIDE_MANAGEABLE_ACCESS
        }
    }

    /**
     * Used as an expression with no else branch, so every outcome constant needs a branch here or
     * the code does not compile.
     */
    internal fun conclusionMessage(outcome: PhysicalDuplicateDiagnosticOutcome): String = when (outcome) {
        PhysicalDuplicateDiagnosticOutcome.SCAN_CREATED_MEDIASTORE_ROW ->
            "Physical duplicate became visible to MediaStore after rescan."
        PhysicalDuplicateDiagnosticOutcome.SAF_ONLY_ACCESS ->
            "Physical duplicate is accessible only through the existing SAF tree permission."
        PhysicalDuplicateDiagnosticOutcome.OUTSIDE_MANAGEABLE_ACCESS ->
            "Physical duplicate is outside the app's current manageable storage access."
        PhysicalDuplicateDiagnosticOutcome.FILE_NO_LONGER_PRESENT ->
            "Previously observed duplicate file is no longer present."
    }

    /**
     * Renders all results as one multi-line block in fixed section order. conclusions is read by
     * index in parallel with scanResults, so it must be in the same order and at least as long, or
     * indexing throws.
     */
    internal fun formatReport(
        scanResults: List<PhysicalDuplicateScanResult>,
        persistedPermissions: List<PersistedUriPermissionDiagnostic>,
        documentVisibility: List<DocumentFileVisibilityDiagnostic>,
        conclusions: List<PhysicalDuplicateDiagnosticOutcome>
    ): String = buildString {
        appendLine(LOG_BLOCK_START)
        appendLine()
        appendLine("Media scan results")
        scanResults.forEach { result ->
            appendLine("File: ${result.absolutePath}")
            appendLine("  File.exists(): ${result.exists}")
            appendLine("  File.canRead(): ${result.readable}")
            appendLine("  MediaScannerConnection.scanFile() requested")
            when {
                // scanFailed is checked first, so a timeout or exception prints as failed even if
                // a URI or "scan failed:" text was stored.
                result.scanFailed -> appendLine("  Scan callback: failed or timed out")
                result.scanCallbackUri == null -> appendLine("  Scan callback URI: null")
                else -> appendLine("  Scan callback URI: ${result.scanCallbackUri}")
            }
            appendLine()
        }

        appendLine("MediaStore results after scan")
        scanResults.forEach { result ->
            appendLine("Filename: ${result.displayName}")
            if (result.mediaStoreRowsAfterScan.isEmpty()) {
                appendLine("No MediaStore row found for:")
                appendLine(result.displayName)
            } else {
                result.mediaStoreRowsAfterScan.forEachIndexed { index, row ->
                    appendLine("Row ${index + 1}:")
                    appendLine("  _ID: ${row.id}")
                    appendLine("  DISPLAY_NAME: ${row.displayName}")
                    appendLine("  RELATIVE_PATH: ${row.relativePath ?: "(null)"}")
                    appendLine("  MIME_TYPE: ${row.mimeType ?: "(null)"}")
                    appendLine("  OWNER_PACKAGE_NAME: ${row.ownerPackageName ?: "(null or unavailable)"}")
                    appendLine("  VOLUME_NAME: ${row.volumeName ?: "(null or unavailable)"}")
                    appendLine("  content URI: ${row.contentUri}")
                }
            }
            appendLine()
        }

        appendLine("MediaStore lookup investigation")
        scanResults.forEach { result ->
            appendLine("File: ${result.absolutePath}")
            val investigation = result.lookupInvestigation
            if (investigation == null) {
                appendLine("  (not performed)")
            } else {
                investigation.probes.forEach { probe ->
                    appendLine(formatLookupProbe(probe))
                    appendLine()
                }

                // A null direct query prints no section at all, while a skipped query still prints
                // its reason through queryError.
                investigation.scanUriDirectQuery?.let { direct ->
                    appendLine("Probe: Direct query on scanFile() callback URI")
                    appendLine("  Callback URI: ${direct.scanCallbackUri ?: "(null)"}")
                    appendLine("  Query succeeded: ${direct.querySucceeded}")
                    appendLine("  Rows returned: ${direct.rowCount}")
                    direct.queryError?.let { appendLine("  Query error: $it") }
                    direct.openInputStreamSucceeded?.let { appendLine("  openInputStream() succeeded: $it") }
                    direct.columns.forEachIndexed { index, columnMap ->
                        appendLine("  Row ${index + 1}:")
                        // Column maps are printed sorted by column name rather than in projection
                        // order, so the output layout stays fixed.
                        columnMap.entries.sortedBy { it.key }.forEach { (column, value) ->
                            appendLine("    $column: ${value ?: "(null)"}")
                        }
                    }
                    appendLine()
                }

                appendLine("Lookup diagnosis:")
                appendLine(investigation.diagnosis)
            }
            appendLine()
        }

        appendLine("Persisted URI permissions")
        if (persistedPermissions.isEmpty()) {
            appendLine("(none)")
        } else {
            persistedPermissions.forEach { permission ->
                appendLine("URI: ${permission.uri}")
                appendLine("  read permission: ${permission.isReadPermission}")
                appendLine("  write permission: ${permission.isWritePermission}")
                appendLine("  persisted: ${permission.isPersisted}")
                appendLine("  targets Movies/Match Day: ${permission.targetsMoviesMatchDay}")
            }
        }
        // Also printed when the list is empty, so a device with no grants shows both "(none)" and
        // this line.
        if (persistedPermissions.none { it.targetsMoviesMatchDay }) {
            appendLine("No persisted SAF tree permission exists for Movies/Match Day.")
        }
        appendLine()

        appendLine("DocumentFile visibility, if applicable")
        if (documentVisibility.isEmpty()) {
            appendLine("(not applicable)")
        } else {
            documentVisibility.forEach { visibility ->
                appendLine("Tree URI: ${visibility.treeUri}")
                appendLine("  Directory: ${visibility.directoryName}")
                appendLine("  File: ${visibility.fileName}")
                appendLine("  Visible: ${visibility.visible}")
                appendLine("  DocumentFile.canWrite(): ${visibility.canWrite ?: "(n/a)"}")
                appendLine("  Document URI: ${visibility.documentUri ?: "(none)"}")
            }
        }
        appendLine()

        appendLine("Final diagnostic conclusion")
        scanResults.forEachIndexed { index, result ->
            appendLine("File: ${result.absolutePath}")
            appendLine(conclusionMessage(conclusions[index]))
            // Only the first MediaStore row is shown, even though a shared display name can match
            // several rows.
            if (conclusions[index] == PhysicalDuplicateDiagnosticOutcome.SCAN_CREATED_MEDIASTORE_ROW) {
                result.mediaStoreRowsAfterScan.firstOrNull()?.let { row ->
                    appendLine("  Resulting content URI: ${row.contentUri}")
                    appendLine("  Stored RELATIVE_PATH: ${row.relativePath ?: "(null)"}")
                }
            }
            appendLine()
        }

        append(LOG_BLOCK_END)
    }.trimEnd()

    /**
     * Formats one probe as a header followed by its inputs, row count, optional error and all
     * rows. Selection arguments and projection are joined with ", ".
     */
    internal fun formatLookupProbe(probe: MediaStoreLookupProbeResult): String = buildString {
        appendLine("Probe: ${probe.probeName}")
        appendLine("  Collection URI: ${probe.collectionUri}")
        appendLine("  Selection: ${probe.selection ?: "(none)"}")
        appendLine("  Selection args: ${probe.selectionArgs.joinToString()}")
        appendLine("  Projection: ${probe.projection.joinToString()}")
        appendLine("  Rows returned: ${probe.rowCount}")
        probe.queryError?.let { appendLine("  Query error: $it") }
        // Each row's columns are sorted by name, the same way as the direct query rows in
        // formatReport.
        probe.rows.forEachIndexed { index, row ->
            appendLine("  Row ${index + 1}:")
            row.entries.sortedBy { it.key }.forEach { (column, value) ->
                appendLine("    $column: ${value ?: "(null)"}")
            }
        }
    }.trimEnd()
}
