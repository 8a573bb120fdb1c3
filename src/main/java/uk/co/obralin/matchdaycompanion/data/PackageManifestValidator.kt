package uk.co.obralin.matchdaycompanion.data

import org.json.JSONObject

/**
 * Pure validation rules for [PackageManifest] before any file extraction.
 *
 * Packages must declare a supported format version, non-blank packageId,
 * non-blank displayName and a supported package type. Match packages must carry
 * a valid [match] object when one is present. Missing required paths are handled
 * separately by [PackageStructureValidator].
 */
object PackageManifestValidator {

    /**
     * Returns the first blocking validation failure, or null when manifest rules pass.
     */
    fun validate(manifest: PackageManifest): ImportFailureReason? {
        // Checks run in a fixed order and only the first failure is reported, e.g. version 2 with
        // a blank packageId reports the version.
        if (manifest.formatVersion != 1) {
            return ImportFailureReason.UNSUPPORTED_PACKAGE_VERSION
        }

        if (manifest.packageId.isBlank()) {
            return ImportFailureReason.INVALID_PACKAGE_ID
        }

        if (manifest.displayName.isBlank()) {
            return ImportFailureReason.INVALID_PACKAGE_DISPLAY_NAME
        }

        val packageType = manifest.packageType
        if (packageType == null || packageType !in PackageTypes.SUPPORTED_PACKAGE_TYPES) {
            return ImportFailureReason.UNKNOWN_PACKAGE_TYPE
        }

        when (packageType) {
            PackageTypes.UPDATE -> {
                // An absent or blank updateType was parsed to null, so it is reported as missing
                // rather than unknown.
                val updateType = manifest.updateType
                    ?: return ImportFailureReason.MISSING_UPDATE_TYPE
                if (updateType !in PackageTypes.SUPPORTED_UPDATE_TYPES) {
                    return ImportFailureReason.UNKNOWN_UPDATE_TYPE
                }
            }
            PackageTypes.MATCH -> {
                // Unparseable rawJson counts as having no root match.
                val hasRootMatch = try {
                    JSONObject(manifest.rawJson).has("match") &&
                        !JSONObject(manifest.rawJson).isNull("match")
                } catch (_: Exception) {
                    false
                }
                val match = manifest.packageMatch
                // An absent match is allowed; a non-null match that failed to parse or fails match
                // validation is not.
                if ((hasRootMatch && match == null) ||
                    (match != null && MatchJsonValidator.validateMatch(match) != null)
                ) {
                    return ImportFailureReason.INVALID_MATCH_JSON
                }
            }
        }

        return null
    }

    /**
     * Returns whether install processing should attempt ZIP extraction.
     */
    fun hasInstallableContent(installableFileCount: Int): Boolean = installableFileCount > 0
}
