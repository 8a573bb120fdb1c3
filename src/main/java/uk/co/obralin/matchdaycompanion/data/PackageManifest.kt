package uk.co.obralin.matchdaycompanion.data

/**
 * Parsed package manifest.
 *
 * Format version 1 supports initial setup, match packages, and in-app update
 * packages.
 */
data class PackageManifest(
    val formatVersion: Int,
    /** One of [PackageTypes.INITIAL], [PackageTypes.MATCH], or [PackageTypes.UPDATE]. */
    val packageType: String? = null,
    /** Present for update packages; one of [PackageTypes.SUPPORTED_UPDATE_TYPES]. */
    val updateType: String? = null,
    /** Unique package identifier. */
    val packageId: String,
    /** Human-readable label shown in the UI. */
    val displayName: String,
    /** Creation timestamp, if present. */
    val createdAt: String?,
    /** Destination subfolder for the package contents, if present. */
    val destinationFolder: String?,
    /** Directories that must exist inside the package. */
    val requiredDirectories: List<String>,
    /** Paths relative to the package root that must be present in the ZIP. */
    val requiredFiles: List<String>,
    /** Destination directories to replace recursively after successful staging. */
    val replaceDirectories: List<String> = emptyList(),
    /** Optional, read-only, non-empty brief info text from the manifest [packageInfo] field. */
    val packageInfo: String? = null,
    /** Full match metadata from the manifest [match] object when present. */
    val packageMatch: Match? = null,
    /** True when the manifest contains a non-null root [match] field. */
    val packageMatchPresent: Boolean = false,
    /** Raw manifest JSON text. */
    val rawJson: String,
)
