package uk.co.obralin.matchdaycompanion.data

/**
 * Where ZipImportTraceLogger writes its output; tests can install their own.
 */
interface ZipImportLogSink {
    fun debug(tag: String, message: String)

    fun info(tag: String, message: String)

    fun error(tag: String, message: String, throwable: Throwable? = null)
}
