/*
 * Immutable value record of the settings and destinations in place when a zip import starts.
 */
package uk.co.obralin.matchdaycompanion.data

/**
 * Callers must pass packageUri, packageDisplayName, tempZipPath (each possibly null) and
 * timestamp; the other fields have defaults, and threadName's default is read on whichever thread
 * constructs the object.
 */
data class ZipImportStartContext(
    val packageUri: String?,
    val packageDisplayName: String?,
    val tempZipPath: String?,
    val packageType: String? = null,
    val extractionRoot: String = "/",
    val videoDestinationRoot: String = "Movies/Match Day",
    val pictureDestinationRoot: String = "Pictures/Match Day",
    val privateDestinationRoot: String = "matchday",
    val timestamp: String,
    val threadName: String = Thread.currentThread().name,
)
