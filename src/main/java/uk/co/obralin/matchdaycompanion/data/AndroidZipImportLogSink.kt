/*
 * Forwards each ZipImportLogSink level to the matching android.util.Log call, passing the tag, the
 * message and, for errors, the throwable straight through.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log

/**
 * Writes the import trace to android.util.Log.
 */
class AndroidZipImportLogSink : ZipImportLogSink {
    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
