package uk.co.obralin.matchdaycompanion.data

import java.util.Locale

/**
 * Canonical package JSON layout.
 *
 * Root-level `match.json` / `players.json` are deprecated; explicit `config/` paths are canonical.
 */
object PackageConfigPaths {
    const val MATCH_JSON = "config/match.json"
    const val PLAYERS_JSON = "config/players.json"
    const val MATCHDAY_UPDATES_JSON = "config/matchday_updates.json"
    const val PLAYER_NAME_OVERRIDES_JSON = "config/player_name_overrides.json"

    const val DEPRECATED_MATCH_JSON = "match.json"
    const val DEPRECATED_PLAYERS_JSON = "players.json"

    val KNOWN_CONFIG_PATHS: Set<String> = setOf(
        MATCH_JSON,
        PLAYERS_JSON,
        MATCHDAY_UPDATES_JSON,
        PLAYER_NAME_OVERRIDES_JSON,
    )

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
     * dotted i.
     */
    private val KNOWN_CONFIG_PATHS_BY_LOWERCASE =
        KNOWN_CONFIG_PATHS.associateBy { it.lowercase(Locale.ROOT) }

    /**
     * These checks use exact, case-sensitive equality, so "Config/match.json" fails. Canonicalize
     * first when the casing is unknown.
     */
    fun isMatchJsonPath(path: String): Boolean = path == MATCH_JSON

    fun isPlayersJsonPath(path: String): Boolean = path == PLAYERS_JSON

    fun isMatchdayUpdatesJsonPath(path: String): Boolean = path == MATCHDAY_UPDATES_JSON

    fun isPlayerNameOverridesJsonPath(path: String): Boolean = path == PLAYER_NAME_OVERRIDES_JSON

    /**
     * Exact, case-sensitive match against [KNOWN_CONFIG_PATHS] only.
     */
    fun isKnownConfigPath(path: String): Boolean = path in KNOWN_CONFIG_PATHS

    /**
     * Maps a normalized provider path to canonical manifest casing when it is a known config path,
     * regardless of which casing the caller used.
     */
    fun canonicalizeKnownConfigPath(normalizedPath: String): String {
        // "\\Config\\Match.JSON/" becomes "Config/Match.JSON", which looks up as
        // "config/match.json" and maps to MATCH_JSON.
        val candidate =
            normalizedPath
                .replace('\\', '/')
                .trim('/')
        // Input made only of slashes, such as "/", is returned unchanged rather than as an empty
        // string.
        if (candidate.isEmpty()) return normalizedPath
        // Unknown paths come back trimmed but with the caller's casing kept.
        return KNOWN_CONFIG_PATHS_BY_LOWERCASE[candidate.lowercase(Locale.ROOT)] ?: candidate
    }

    fun isDeprecatedConfigPath(path: String): Boolean =
        path == DEPRECATED_MATCH_JSON || path == DEPRECATED_PLAYERS_JSON

    /**
     * Only the exact casing "config/match.json" is skipped here.
     */
    fun shouldSkipZipInstallation(path: String): Boolean = ZipPathSecurity.isPackageJsonPath(path) || isMatchJsonPath(path)

    /**
     * Case-sensitive deprecated-path policy: a deprecated root path together with its canonical
     * `config/` counterpart is ambiguous; a deprecated root path alone is deprecated.
     */
    fun validatePathPolicy(filePaths: Set<String>): ConfigPathPolicyViolation? {
        // Ambiguity checks run before the deprecated checks, so a duplicated pair reports
        // ambiguous. Only the first violation found is returned, with match before players.
        if (DEPRECATED_MATCH_JSON in filePaths && MATCH_JSON in filePaths) {
            return ConfigPathPolicyViolation.ambiguous(
                DEPRECATED_MATCH_JSON,
                DEPRECATED_MATCH_JSON,
                MATCH_JSON,
            )
        }
        if (DEPRECATED_PLAYERS_JSON in filePaths && PLAYERS_JSON in filePaths) {
            return ConfigPathPolicyViolation.ambiguous(
                DEPRECATED_PLAYERS_JSON,
                DEPRECATED_PLAYERS_JSON,
                PLAYERS_JSON,
            )
        }
        if (DEPRECATED_MATCH_JSON in filePaths) {
            return ConfigPathPolicyViolation.deprecated(DEPRECATED_MATCH_JSON)
        }
        if (DEPRECATED_PLAYERS_JSON in filePaths) {
            return ConfigPathPolicyViolation.deprecated(DEPRECATED_PLAYERS_JSON)
        }
        // Null means the set breaks no path rule.
        return null
    }
}
