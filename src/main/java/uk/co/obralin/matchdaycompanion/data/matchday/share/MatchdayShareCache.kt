/*
 * Stages copies of videos read from content URIs under the app cache directory, one subdirectory
 * per sanitized transaction id. Preparing a copy creates and empties that directory, streams the
 * video in and returns the file; on an empty result or any exception it removes the whole
 * directory and returns a failure. Stale cleanup sweeps the root by modification time, and every
 * path is built through rootDir, which creates the root on each call.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Disposable on-device staging for share videos.
 *
 * Cleanup removes all files for a transaction and purges stale directories on a
 * best-effort basis.
 */
object MatchdayShareCache {
    private const val LOG_TAG = "CRFCShareCache"
    const val ROOT_DIR_NAME = "matchday-share"

    /** Age after which cached transaction directories are considered stale. */
    val STALE_AGE_MS: Long = TimeUnit.HOURS.toMillis(12)

    fun rootDir(context: Context): File =
        File(context.cacheDir, ROOT_DIR_NAME).apply { mkdirs() }

    fun transactionDir(context: Context, transactionId: String): File {
        require(transactionId.isNotBlank()) { "transactionId required" }
        return File(rootDir(context), sanitize(transactionId)).apply { mkdirs() }
    }

    /** Copies the source video into a fresh transaction directory as an .mp4 file. */
    fun prepareVideoCopy(
        context: Context,
        transactionId: String,
        sourceUri: Uri,
        preferredFileName: String,
    ): Result<File> {
        try {
            val dir = transactionDir(context, transactionId)
            // Clears files left by an earlier attempt with the same id, so the directory holds
            // only this copy.
            dir.listFiles()?.forEach { it.delete() }
            val fileName = ensureMp4Extension(preferredFileName.ifBlank { "update.mp4" })
            val target = File(dir, fileName)
            val input = context.contentResolver.openInputStream(sourceUri)
                ?: return Result.failure(IOException("Could not open source video"))
            input.use { stream ->
                target.outputStream().use { output -> stream.copyTo(output) }
            }
            // A missing or zero-length copy counts as a failure.
            if (target.exists() && target.length() > 0L) {
                return Result.success(target)
            }
            target.delete()
            cleanupTransaction(context, transactionId)
            return Result.failure(IOException("Share video is empty or missing"))
        } catch (error: Exception) {
            // Any exception is logged and returned as a failure after the transaction directory is
            // removed.
            cleanupTransaction(context, transactionId)
            Log.d(LOG_TAG, "prepareVideoCopy failed: ${error.message}")
            return Result.failure(error)
        }
    }

    fun cleanupTransaction(context: Context, transactionId: String) {
        val dir = File(rootDir(context), sanitize(transactionId))
        if (dir.exists()) {
            dir.deleteRecursively()
            Log.d(LOG_TAG, "Cleaned share cache for $transactionId")
        }
    }

    /** Remove stray files and transaction directories older than [STALE_AGE_MS]. */
    fun cleanupStale(context: Context, nowMs: Long = System.currentTimeMillis()) {
        val root = rootDir(context)
        root.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) {
                dir.delete()
                return@forEach
            }
            // For example, with nowMs 50,000,000 and lastModified 6,000,000 the age is 44,000,000
            // ms, above the 43,200,000 ms limit, so the directory is deleted.
            val age = nowMs - dir.lastModified()
            if (age >= STALE_AGE_MS) {
                dir.deleteRecursively()
                Log.d(LOG_TAG, "Removed stale share dir ${dir.name}")
            }
        }
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "a/b c" maps to "a_b_c".
     */
    private fun sanitize(transactionId: String): String =
        transactionId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun ensureMp4Extension(name: String): String {
        // Only the part after the last slash is kept, and any name containing a dot keeps its
        // extension, so "clip.mov" stays as is while "clip" becomes "clip.mp4".
        val base = name.trim().substringAfterLast('/').ifBlank { "update.mp4" }
        return if (base.contains('.')) base else "$base.mp4"
    }
}
