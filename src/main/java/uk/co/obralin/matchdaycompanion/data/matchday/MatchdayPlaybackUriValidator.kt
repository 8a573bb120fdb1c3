/*
 * Decides whether a video URI string can be played and collects existence, readability and size
 * into a ValidationResult, with errorMessage holding the problem found. Only content and file
 * schemes get past the early checks. File URIs are checked on the filesystem, while content URIs
 * go through a size query and then an attempt to open a read descriptor. isReadable reduces the
 * whole result to one Boolean.
 */
package uk.co.obralin.matchdaycompanion.data.matchday

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Validates a `content://` or `file://` URI for playback using provider metadata
 * plus an open-for-read check.
 */
object MatchdayPlaybackUriValidator {

    data class ValidationResult(
        val exists: Boolean,
        val readable: Boolean,
        val scheme: String,
        val fileSize: Long,
        val errorMessage: String?,
    ) {
        /**
         * exists alone does not count, because a content item can answer the query and still fail
         * to open.
         */
        fun isPlayable(): Boolean = readable && errorMessage == null
    }

    fun validate(context: Context, uriString: String): ValidationResult {
        val uri = runCatching { Uri.parse(uriString) }
            .getOrNull()
            ?: return ValidationResult(
                exists = false,
                readable = false,
                scheme = "unknown",
                fileSize = -1L,
                errorMessage = "Video URI could not be parsed.",
            )

        val scheme = uri.scheme ?: "unknown"
        // Schemes such as http, or a string with no scheme (reported as "unknown"), are rejected
        // before any I/O.
        if (scheme != ContentResolver.SCHEME_CONTENT && scheme != ContentResolver.SCHEME_FILE) {
            return ValidationResult(
                exists = false,
                readable = false,
                scheme = scheme,
                fileSize = -1L,
                errorMessage = "Unsupported URI scheme: $scheme",
            )
        }

        // Each flag starts pessimistic and is set only once confirmed, so a throw partway through
        // keeps whatever was confirmed before it.
        var exists = false
        var readable = false
        var fileSize = -1L
        var errorMessage: String? = null

        try {
            when (scheme) {
                ContentResolver.SCHEME_FILE -> {
                    // A missing path becomes "", which gives a File that does not exist and so
                    // leads to the not-found message.
                    val path = uri.path.orEmpty()
                    val file = File(path)
                    exists = file.exists()
                    readable = file.canRead()
                    // -1 marks an unknown size rather than a 0 from length() on a missing file.
                    fileSize = if (exists) file.length() else -1L
                    if (!exists) {
                        errorMessage = "File not found at ${uri.path}"
                    }
                }

                ContentResolver.SCHEME_CONTENT -> {
                    context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.SIZE),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        exists = cursor.moveToFirst()
                        if (exists) {
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // getColumnIndex gives -1 when the provider omits SIZE, so the size
                            // stays -1 and the descriptor supplies it below.
                            if (sizeIndex >= 0) {
                                fileSize = cursor.getLong(sizeIndex)
                            }
                        }
                    }

                    context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                        // Opening for read succeeded; a later size lookup failure keeps it readable.
                        readable = true
                        // statSize fills in only when the query gave no size, and it can itself be
                        // -1 when the length is unknown.
                        if (fileSize < 0L) {
                            fileSize = descriptor.statSize
                        }
                    } ?: run {
                        // If the query found the item but no descriptor came back, no message is
                        // set here; the unreadable check after the try reports it.
                        if (!exists) {
                            errorMessage = "No item at $uriString"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception text replaces any message set earlier, and any flags already set are
            // kept.
            errorMessage = e.message ?: "Video URI could not be opened."
        }

        // This catches unreadable outcomes that have no message yet. For example, an existing file
        // URI that fails canRead keeps exists true and its size, and gets this message.
        if (errorMessage == null && !readable) {
            errorMessage = "Video URI is not readable: $uriString"
        }

        return ValidationResult(
            exists = exists,
            readable = readable,
            scheme = scheme,
            fileSize = fileSize,
            errorMessage = errorMessage,
        )
    }

    fun isReadable(context: Context, uriString: String): Boolean =
        validate(context, uriString).isPlayable()
}
