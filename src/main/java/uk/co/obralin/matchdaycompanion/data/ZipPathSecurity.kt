/*
 * Sorts each ZIP entry name from a pack into one of three results before extraction: valid with a
 * canonical relative path, unsafe with a reason, or metadata to ignore. It also builds diagnostics
 * for each entry. classifyEntry runs its checks in a fixed order: control characters, metadata,
 * slash normalisation, validateSecurity, normalizeValidatedPath, config-path canonicalisation
 * through PackageConfigPaths, and finally the wrapper-folder check. buildTransformationTrace and
 * evaluateValidationRules recompute those steps on their own to build a pass/fail report per rule,
 * which an Unsafe result can override. The set-level helpers take collections of
 * already-normalised paths and find names used as both a file and a directory; the object keeps no
 * mutable state.
 */
package uk.co.obralin.matchdaycompanion.data

import android.util.Log

/**
 * Central ZIP path security rules used during CRFC pack import validation.
 *
 * Packages are rejected if any entry could escape the extraction root.
 * Malicious paths are never silently skipped or repaired into a safe location.
 */
object ZipPathSecurity {

    /**
     * Public tag for the canonicalisation debug log in classifyEntry; rejection logging in
     * logRejection uses a different tag.
     */
    const val LOG_TAG = "CRFCZipValidator"

    private const val MACOSX_FOLDER = "__MACOSX"
    private const val DS_STORE = ".DS_Store"
    /**
     * Case-sensitive top-level name, matched either exactly or as the prefix "Match Day/" by
     * containsWrappingMatchDayFolder.
     */
    private const val MATCH_DAY_WRAPPER = "Match Day"
    /** Preferred truncation limit for package-derived names shown in the UI. */
    private const val MAX_DISPLAY_ENTRY_LENGTH = 120

    /**
     * Both validateSecurity and evaluateValidationRules match this against the slash-normalised
     * name, so the two checks agree on which entries they flag.
     */
    private val DRIVE_LETTER_PATTERN =
        Regex("")

    /**
     * The three outcomes of classifyEntry; only Valid carries a path meant for extraction.
     */
    sealed class EntryValidation {
        data class Valid(
            val rawEntryName: String,
            val normalizedPath: String,
            val isDirectory: Boolean
        ) : EntryValidation()

        // normalizedEntryName is only slash-normalised and trailing-slash-stripped (canonical for
        // wrapper rejections), not a validated path; transformationSteps holds the trace gathered
        // up to the point of rejection.
        data class Unsafe(
            val rawEntryName: String,
            val normalizedEntryName: String,
            val isDirectory: Boolean,
            val reason: UnsafeReason,
            val transformationSteps: List<String> = emptyList(),
            /** Diagnostic destination when known. */
            val resolvedDestination: String? = null
        ) : EntryValidation()

        data class IgnoredMetadata(
            val rawEntryName: String,
            val normalizedEntryName: String
        ) : EntryValidation()
    }

    /**
     * Each reason maps, through ruleForUnsafeReason, to the label of one rule in
     * evaluateValidationRules.
     */
    enum class UnsafeReason(
        val logMessage: String,
        /** Short user-facing summary. */
        val userMessage: String
    ) {
        EMPTY_NAME("Empty entry name", "Empty entry name"),
        ABSOLUTE_UNIX_PATH("Absolute Unix path", "Absolute Unix path"),
        ABSOLUTE_WINDOWS_PATH("Absolute Windows path", "Absolute Windows path"),
        DRIVE_LETTER_PATH("Windows drive-letter path", "Windows drive-letter path"),
        PATH_BEGINS_WITH_DOT(
            "Path begins with a dot component",
            "Path begins with a dot"
        ),
        TRAVERSAL("Path traversal via .. component", "Parent traversal component"),
        EMPTY_PATH_COMPONENT(
            "Invalid empty path component",
            "Invalid empty path component"
        ),
        CONTROL_CHARACTER("Invalid control character", "Invalid control character"),
        FILE_DIRECTORY_CONFLICT(
            "Path used as both file and directory",
            "File/directory path conflict"
        ),
        WRAPPING_FOLDER(
            "Top-level Match Day wrapper folder",
            "Unsupported top-level Match Day wrapper"
        )
    }

    /**
     * Validates a single ZIP entry name without modifying the destination path.
     */
    fun classifyEntry(
        rawPath: String,
        zipEntryIsDirectory: Boolean = false
    ): EntryValidation {
        // This same list is handed to any Unsafe result, so a rejection shows how far processing
        // got.
        val transformationSteps = mutableListOf<String>()
        transformationSteps.add("Raw: $rawPath")

        // Control characters are checked before metadata, so a name like "__MACOSX/" followed by a
        // control character is reported unsafe rather than silently ignored.
        if (containsControlCharacters(rawPath)) {
            val normalized = normalizeSlashes(rawPath)
            transformationSteps.add("After slash normalisation: $normalized")
            return unsafe(
                rawPath,
                stripTrailingSlash(normalized),
                zipEntryIsDirectory,
                UnsafeReason.CONTROL_CHARACTER,
                transformationSteps
            )
        }

        // Metadata runs before the security checks, so blank and slash-only names come back as
        // IgnoredMetadata, because isMetadataEntry treats them as metadata, rather than as
        // EMPTY_NAME.
        if (isMetadataEntry(rawPath)) {
            val normalizedMetadataName = normalizeSlashes(rawPath).trimEnd { it == '/' }
            transformationSteps.add("After slash normalisation: $normalizedMetadataName")
            return EntryValidation.IgnoredMetadata(
                rawEntryName = rawPath,
                normalizedEntryName = normalizedMetadataName
            )
        }

        val slashNormalized = normalizeSlashes(rawPath)
        transformationSteps.add("After slash normalisation: $slashNormalized")
        // An entry counts as a directory if the ZIP flag says so or if its name ends in a
        // separator; "assets\\" becomes "assets/" and is therefore a directory even when the flag
        // is false.
        val isDirectory = zipEntryIsDirectory || slashNormalized.endsWith("/")
        val withoutTrailingSlash = stripTrailingSlash(slashNormalized)
        if (withoutTrailingSlash != slashNormalized) {
            transformationSteps.add("After trailing-slash removal: $withoutTrailingSlash")
        }

        // validateSecurity gets the name with its trailing slash still on, and it stops at the
        // first failing rule; the diagnostic destination is "/" plus the stripped name.
        validateSecurity(
            rawPath,
            slashNormalized,
            isDirectory
        )?.let { reason ->
            return unsafe(
                rawPath,
                withoutTrailingSlash,
                isDirectory,
                reason,
                transformationSteps,
                resolvedDestinationForDiagnostic(withoutTrailingSlash)
            )
        }

        // Drops "." segments, so "./a/./b.json" becomes "a/b.json"; a name made only of dots, such
        // as "./.", passes validateSecurity but normalises to null and is rejected as EMPTY_NAME
        // here.
        val normalizedPath = normalizeValidatedPath(slashNormalized, isDirectory)
        if (normalizedPath == null) {
            transformationSteps.add("After path normalisation: (empty)")
            return unsafe(rawPath, withoutTrailingSlash, isDirectory, UnsafeReason.EMPTY_NAME, transformationSteps)
        }
        transformationSteps.add("After path normalisation: $normalizedPath")

        // Only files go through known-config canonicalisation; directory paths keep their
        // normalised form.
        val canonicalPath = if (isDirectory) {
            normalizedPath
        } else {
            PackageConfigPaths.canonicalizeKnownConfigPath(normalizedPath)
        }
        // A step is recorded and logged only when canonicalisation actually changed the path.
        if (canonicalPath != normalizedPath) {
            transformationSteps.add(
                "After known-config path canonicalisation: $canonicalPath (caseSensitiveExactMatch=false)"
            )
            Log.d(
                LOG_TAG,
                "Canonicalised known config path raw=\"$rawPath\" " +
                    "normalised=\"$normalizedPath\" canonical=\"$canonicalPath\" caseSensitiveExactMatch=false"
            )
        }

        // Checked after canonicalisation, on the final path: "Match Day/package.json" is rejected
        // as WRAPPING_FOLDER, while "Match Days/x" passes because the prefix needs the slash.
        if (containsWrappingMatchDayFolder(setOf(canonicalPath))) {
            return unsafe(
                rawPath,
                canonicalPath,
                isDirectory,
                UnsafeReason.WRAPPING_FOLDER,
                transformationSteps,
                resolvedDestinationForDiagnostic(canonicalPath)
            )
        }

        return EntryValidation.Valid(
            rawEntryName = rawPath,
            normalizedPath = canonicalPath,
            isDirectory = isDirectory
        )
    }

    /** Label for the entry type shown in diagnostics. */
    fun entryTypeLabel(isDirectory: Boolean): String =
        if (isDirectory) "Directory" else "File"

    /**
     * Shows the path as if under an extraction root written "/", for example "a/b.png" becomes
     * "/a/b.png"; returns null for null or blank input.
     */
    fun resolvedDestinationForDiagnostic(normalizedPath: String?): String? {
        if (normalizedPath.isNullOrBlank()) return null
        return "/$normalizedPath"
    }

    /** Full validation trace for developer logs (may include package paths). */
    fun buildTransformationTrace(
        rawPath: String,
        zipEntryIsDirectory: Boolean
    ): TransformationTrace {
        // Recomputes the steps without validateSecurity or the wrapper check, so
        // afterPathNormalization can be non-null for an entry that classifyEntry rejects, such as
        // ".hidden/a".
        val slashNormalized = normalizeSlashes(rawPath)
        // Looks at the raw name for either separator, before backslashes are converted.
        val rawEndsWithSlash = rawPath.endsWith('/') || rawPath.endsWith('\\')
        val isDirectory = zipEntryIsDirectory || slashNormalized.endsWith("/")
        val afterTrailing = stripTrailingSlash(slashNormalized)
        // Gives null for control-character and metadata entries, matching the early returns in
        // classifyEntry.
        val afterPath = if (
            containsControlCharacters(rawPath) ||
            isMetadataEntry(rawPath)
        ) {
            null
        } else {
            normalizeValidatedPath(slashNormalized, isDirectory)?.let { normalized ->
                if (!isDirectory) {
                    PackageConfigPaths.canonicalizeKnownConfigPath(normalized)
                } else {
                    normalized
                }
            }
        }
        return TransformationTrace(
            raw = rawPath,
            afterSlashNormalization = slashNormalized,
            afterTrailingSlashRemoval = afterTrailing,
            afterPathNormalization = afterPath,
            rawEndsWithSlash = rawEndsWithSlash,
            zipEntryIsDirectory = zipEntryIsDirectory,
            classifiedAsDirectory = isDirectory,
            steps = buildList {
                // Each step's value goes through ZipImportTraceLogger.wrapMarker; a null
                // normalised path is shown as "(empty)".
                add("Raw:\n${ZipImportTraceLogger.wrapMarker(rawPath)}")
                add("After slash normalisation:\n${ZipImportTraceLogger.wrapMarker(slashNormalized)}")
                if (afterTrailing != slashNormalized) {
                    add("After trailing-slash removal:\n${ZipImportTraceLogger.wrapMarker(afterTrailing)}")
                }
                add("After path normalisation:\n${ZipImportTraceLogger.wrapMarker(afterPath ?: "(empty)")}")
            }
        )
    }

    /** Security validation rules with pass/fail against the raw ZIP entry name. */
    fun evaluateValidationRules(
        rawPath: String,
        transformation: TransformationTrace,
        validation: EntryValidation? = null
    ): List<ValidationRuleResult> {
        // Every rule is evaluated on its own, so several can fail together, unlike
        // validateSecurity, which stops at the first failure.
        val slashNormalized = transformation.afterSlashNormalization
        val rules = mutableListOf<ValidationRuleResult>()
        // Uses the stripped form as well, so a raw "/" is not blank yet still fails this rule.
        rules.add(
            ValidationRuleResult(
                "Entry name is not empty",
                rawPath.isNotBlank() && transformation.afterTrailingSlashRemoval.isNotBlank()
            )
        )
        rules.add(ValidationRuleResult("No invalid control character", !containsControlCharacters(rawPath)))
        rules.add(ValidationRuleResult("Not a metadata entry", !isMetadataEntry(rawPath)))
        rules.add(ValidationRuleResult("Not an absolute Unix path", !rawPath.startsWith("/")))
        rules.add(ValidationRuleResult("Not an absolute Windows path", !rawPath.startsWith("\\")))
        rules.add(
            ValidationRuleResult(
                "Not a Windows drive-letter path",
                !DRIVE_LETTER_PATTERN.matches(slashNormalized)
            )
        )
        rules.add(ValidationRuleResult("Path does not begin with a dot component", !slashNormalized.startsWith("/.")))
        val stripped = transformation.afterTrailingSlashRemoval
        // A blank stripped name gives no segments, so the traversal and empty-component rules pass
        // for empty names and only the emptiness rules fail.
        val segments = if (stripped.isBlank() ) emptyList() else splitPathSegments(stripped)
        rules.add(ValidationRuleResult("No parent traversal segment", segments.none { it == ".." }))
        rules.add(ValidationRuleResult("No invalid empty path component", segments.none { it.isEmpty() }))
        // Exempts exactly "." and looks only at the first segment, so "./.git/x" passes here even
        // though validateSecurity rejects it; the override below then flips this rule to failed.
        val firstSegment = segments.firstOrNull().orEmpty()
        rules.add(
            ValidationRuleResult(
                "First path segment does not begin with a dot",
                !firstSegment.startsWith(".") || firstSegment == "."
            )
        )
        rules.add(
            ValidationRuleResult(
                "Normalised path is not empty",
                transformation.afterPathNormalization != null
            )
        )
        // Checked on the trace's normalised path, which is null when normalisation failed, so this
        // rule also fails in that case.
        rules.add(
            ValidationRuleResult(
                "Resolved destination remains inside extraction root",
                isInsideExtractionRoot(transformation.afterPathNormalization)
            )
        )
        // A null normalised path counts as passing this rule.
        rules.add(
            ValidationRuleResult(
                "No top-level Match Day wrapper folder",
                transformation.afterPathNormalization?.let {
                    !containsWrappingMatchDayFolder(setOf(it))
                } ?: true
            )
        )
        // A conflict is only found by the set-level analysis, so this rule fails only when the
        // supplied validation already reports one.
        rules.add(
            ValidationRuleResult(
                "File/directory path conflict",
                !(validation is EntryValidation.Unsafe &&
                    validation.reason == UnsafeReason.FILE_DIRECTORY_CONFLICT)
            )
        )

        // Forces the rule that matches the rejection reason to false, so the report always agrees
        // with classifyEntry even where the independent checks above give a different answer.
        if (validation is EntryValidation.Unsafe) {
            ruleForUnsafeReason(validation.reason)?.let { failedRule ->
                val index = rules.indexOfFirst { it.rule == failedRule }
                if (index >= 0) {
                    rules[index] = ValidationRuleResult(failedRule, false)
                }
            }
        }
        return rules
    }

    /**
     * The labels must equal the rule strings above character for character; if a label drifts,
     * indexOfFirst returns -1 and the override is skipped.
     */
    private fun ruleForUnsafeReason(reason: UnsafeReason): String? =
        when (reason) {
            UnsafeReason.EMPTY_NAME -> "Normalised path is not empty"
            UnsafeReason.ABSOLUTE_UNIX_PATH -> "Not an absolute Unix path"
            UnsafeReason.ABSOLUTE_WINDOWS_PATH -> "Not an absolute Windows path"
            UnsafeReason.DRIVE_LETTER_PATH -> "Not a Windows drive-letter path"
            UnsafeReason.PATH_BEGINS_WITH_DOT -> "Path does not begin with a dot component"
            UnsafeReason.TRAVERSAL -> "No parent traversal segment"
            UnsafeReason.EMPTY_PATH_COMPONENT -> "No invalid empty path component"
            UnsafeReason.CONTROL_CHARACTER -> "No invalid control character"
            UnsafeReason.FILE_DIRECTORY_CONFLICT -> "File/directory path conflict"
            UnsafeReason.WRAPPING_FOLDER -> "No top-level Match Day wrapper folder"
        }

    /**
     * A purely string-based check: ".." anywhere counts, so an ordinary name like "a..b.png" is
     * reported as outside the root.
     */
    fun isInsideExtractionRoot(normalizedPath: String?): Boolean =
        normalizedPath != null &&
            normalizedPath.isNotBlank() &&
            !normalizedPath.startsWith("/") &&
            !normalizedPath.contains("..")

    /** Central file/directory conflict checks with diagnostic data. */
    fun analyzeFileDirectoryConflict(
        filePaths: Set<String>,
        directoryPaths: Set<String>
    ): FileDirectoryConflictAnalysis {
        // Directories implied by the file paths' ancestors are merged with the explicit directory
        // entries.
        val inferred = inferDirectories(filePaths)
        val allDirs = directoryPaths + inferred
        // Explicit directories are recorded first, inferred ones only where no entry exists yet,
        // and a file that lands on an already recorded path is marked CONFLICT.
        val pathTypeRegistry = buildMap {
            directoryPaths.forEach { put(it, "DIRECTORY") }
            inferred.forEach { dir ->
                if (!containsKey(dir)) put(dir, "INFERRED_DIRECTORY")
            }
            filePaths.forEach { file ->
                val prior = this[file]
                put(file, if (prior == null) "FILE" else "CONFLICT")
            }
        }
        var conflict: FileDirectoryConflictDetail? = null
        // The loop does not break, so when several files conflict, the detail describes the last
        // one in iteration order.
        for (filePath in filePaths) {
            if (filePath in allDirs) {
                val existingRecordedType = if (filePath in directoryPaths) "DIRECTORY"
                    else if (filePath in inferred) "INFERRED_DIRECTORY" else "UNKNOWN"
                conflict = FileDirectoryConflictDetail(
                    path = filePath,
                    existingRecordedType = existingRecordedType,
                    incomingType = "FILE",
                    rawEndsWithSlash = null,
                    zipEntryIsDirectory = null,
                    childPathCausedInferredDirectory = filePath in inferred && filePath !in directoryPaths,
                    trailingSlashRemovedBeforeComparison = true,
                    decision = "REJECT",
                    reason = UnsafeReason.FILE_DIRECTORY_CONFLICT.userMessage
                )
            }
        }
        if (conflict == null) {
            for (directoryPath in directoryPaths) {
                if (directoryPath in filePaths) {
                    conflict = FileDirectoryConflictDetail(
                        path = directoryPath,
                        existingRecordedType = "FILE",
                        incomingType = "DIRECTORY",
                        rawEndsWithSlash = null,
                        zipEntryIsDirectory = null,
                        childPathCausedInferredDirectory = false,
                        trailingSlashRemovedBeforeComparison = true,
                        decision = "REJECT",
                        reason = UnsafeReason.FILE_DIRECTORY_CONFLICT.userMessage
                    )
                }
            }
        }
        return FileDirectoryConflictAnalysis(
            filePaths = filePaths,
            directoryPaths = directoryPaths,
            inferredDirectories = inferred,
            allDirectories = allDirs,
            pathTypeRegistry = pathTypeRegistry,
            conflict = conflict
        )
    }

    /**
     * Logs under "CRFCZipImport", not under LOG_TAG.
     */
    fun logRejection(validation: EntryValidation.Unsafe) {
        UnsafeZipEntryDiagnostic.fromUnsafeValidation(validation)
            .log("CRFCZipImport")
    }

    /** User-facing rejection detail. */
    fun formatUnsafeEntryMessage(validation: EntryValidation.Unsafe): String =
        UnsafeZipEntryDiagnostic.fromUnsafeValidation(validation).toDisplayMessage()

    /**
     * For callers that have only a name and a reason: no normalised path, entry type "Unknown",
     * and root shown as "/".
     */
    fun formatUnsafeEntryMessage(
        rawEntryName: String,
        reason: UnsafeReason
    ): String = UnsafeZipEntryDiagnostic(
        rawEntryName = rawEntryName,
        normalisedPath = null,
        entryType = "Unknown",
        rule = reason.userMessage,
        extractionRoot = "/",
        conflictDiagnosisAppendix = null
    ).toDisplayMessage()

    fun containsWrappingMatchDayFolder(paths: Set<String>): Boolean =
        paths.any { it == MATCH_DAY_WRAPPER || it.startsWith("$MATCH_DAY_WRAPPER/") }

    /**
     * Matches the exact path or any path under it, so "assets" matches "assets/x.png" but not
     * "assets2/x".
     */
    fun directoryExistsInPackage(paths: Set<String>, directory: String): Boolean =
        directory in paths || paths.any { it.startsWith("$directory/") }

    /**
     * Exact and case-sensitive, so only a root-level "package.json" matches, never
     * "sub/package.json".
     */
    fun isPackageJsonPath(path: String): Boolean = path == "package.json"

    fun isMatchJsonPath(path: String): Boolean = PackageConfigPaths.isMatchJsonPath(path)

    fun shouldSkipForInstallation(path: String): Boolean =
        PackageConfigPaths.shouldSkipZipInstallation(path)

    /** For diagnostics/UI only; never use the return value as a filesystem path. */
    fun sanitizeForDisplay(rawPath: String): String {
        // Converts backslashes, applies the regex removal and trims the ends; the result is meant
        // only for display.
        val slashNormalized = normalizeSlashes(rawPath)
            .replace(Regex(""), "")
            .trim()
        // Names of up to 120 characters are returned unchanged; longer ones are cut to their first
        // 120 characters before the suffix is added.
        return if (slashNormalized.length <= MAX_DISPLAY_ENTRY_LENGTH) {
            slashNormalized
        } else {
            slashNormalized.take(MAX_DISPLAY_ENTRY_LENGTH) + ""
        }
    }

    fun isMetadataEntry(rawPath: String): Boolean {
        // Blank names, and names made only of separators, count as metadata; classifyEntry relies
        // on this to ignore them.
        if (rawPath.isBlank()) return true
        val normalized = normalizeSlashes(rawPath).trimEnd('/')
        if (normalized.isBlank()) return true

        val segments = splitPathSegments(normalized)
        if (segments.firstOrNull() == MACOSX_FOLDER) return true
        // A "__MACOSX" segment at any depth marks the entry, so "a/__MACOSX/b" is ignored too.
        if (segments.any { it == MACOSX_FOLDER }) return true

        val basename = segments.lastOrNull().orEmpty()
        if (basename == DS_STORE) return true
        if (normalized.endsWith("/$DS_STORE")) return true
        // Names beginning with "._" are ignored, for example "assets/._logo.png".
        if (basename.startsWith("._")) return true

        return false
    }

    /**
     * Collects every proper ancestor: "a/b/c.png" adds "a/b" and "a", while root-level names add
     * nothing.
     */
    fun inferDirectories(paths: Set<String>): Set<String> {
        val directories = mutableSetOf<String>()
        for (path in paths) {
            var current = path.substringBeforeLast('/', missingDelimiterValue = "")
            while (current.isNotEmpty()) {
                directories.add(current)
                current = current.substringBeforeLast('/', missingDelimiterValue = "")
            }
        }
        return directories
    }

    /** Returns the first conflicting normalized path, or null. */
    fun detectFileDirectoryConflict(
        filePaths: Set<String>,
        directoryPaths: Set<String>
    ): String? {
        val allDirectories = directoryPaths + inferDirectories(filePaths)
        for (file in filePaths) {
            if (file in allDirectories) return file
        }
        for (directory in directoryPaths) {
            if (directory in filePaths) return directory
        }
        return null
    }

    /**
     * Central security rules. Absolute paths, traversal, Windows patterns,
     * hidden dot-entries, and invalid components are rejected outright —
     * never re-based or repaired.
     */
    private fun validateSecurity(
        rawPath: String,
        slashNormalized: String,
        isDirectory: Boolean
    ): UnsafeReason? {
        // Order decides the reported reason: the raw-name checks come first, so "\\.x" is reported
        // as ABSOLUTE_WINDOWS_PATH rather than as a dot path.
        if (rawPath.isBlank()) {
            return UnsafeReason.EMPTY_NAME
        }

        if (rawPath.startsWith("/")) {
            return UnsafeReason.ABSOLUTE_UNIX_PATH
        }
        if (rawPath.startsWith("\\")) {
            return UnsafeReason.ABSOLUTE_WINDOWS_PATH
        }
        if (slashNormalized.startsWith("/.")) {
            return UnsafeReason.PATH_BEGINS_WITH_DOT
        }
        if (DRIVE_LETTER_PATTERN.matches(slashNormalized)) {
            return UnsafeReason.DRIVE_LETTER_PATH
        }

        // Trailing slashes are removed first, so "a/b/" is not taken to have an empty last
        // component; "a//b" still is.
        val stripped = stripTrailingSlash(slashNormalized)
        if (stripped.isBlank()) {
            return UnsafeReason.EMPTY_NAME
        }

        val segments = splitPathSegments(stripped)
        if (segments.isEmpty()) {
            return UnsafeReason.EMPTY_NAME
        }

        // Traversal is checked before empty components, so "a//../b" is reported as TRAVERSAL.
        if (segments.any { it == ".." }) {
            return UnsafeReason.TRAVERSAL
        }
        if (segments.any { it.isEmpty() }) {
            return UnsafeReason.EMPTY_PATH_COMPONENT
        }
        // Leading "." segments are skipped and only the first real segment is checked, so "./.env"
        // is rejected while "./a/.keep" is allowed.
        if (segments.firstOrNull { it != "." }?.startsWith(".") == true) {
            return UnsafeReason.PATH_BEGINS_WITH_DOT
        }

        return null
    }

    /**
     * Normalises separators inside an already-validated path.
     * Rejects empty components and parent traversal rather than fixing them.
     */
    private fun normalizeValidatedPath(slashNormalized: String, isDirectory: Boolean): String? {
        // Repeats the structural checks but returns null instead of a reason, so it can also be
        // called from buildTransformationTrace on unvalidated names.
        val stripped = stripTrailingSlash(slashNormalized)
        if (stripped.isBlank()) return null

        val segments = splitPathSegments(stripped)
        if (segments.isEmpty()) return null

        if (segments.any { segment ->
            segment.isEmpty() || segment == ".."
        }) {
            return null
        }

        val result = segments
            .map { segment ->
                when (segment) {
                    "." -> null
                    else -> segment
                }
            }
            .filterNotNull()

        if (result.isEmpty()) return null
        return result.joinToString("/")
    }

    /**
     * Moves file entries that are also the parent directory of another file entry
     * out of the file list and into the directory list.
     */
    fun reclassifyDirectoryMarkers(
        filePaths: List<String>,
        directoryPaths: List<String>
    ): Pair<List<String>, List<String>> {
        val files = filePaths.toMutableList()
        val directories = directoryPaths.toMutableList()
        val parentDirectories = files
            .filter { it.contains('/') }
            .map { it.substringBeforeLast('/') }
            .toSet()
        val markersWithContent = files.filter { path ->
            path in parentDirectories
        }

        for (path in markersWithContent) {
            files.remove(path)
            // Skips adding a path that is already in the directory list, so no duplicates are
            // created.
            if (!directories.contains(path)) {
                directories.add(path)
            }
        }
        return files to directories
    }

    /**
     * Converts only backslashes; no other separator form is handled.
     */
    private fun normalizeSlashes(rawPath: String): String =
        rawPath.replace('\\', '/')

    private fun stripTrailingSlash(path: String): String =
        path.trimEnd('/')

    private fun splitPathSegments(path: String): List<String> =
        path.split('/')

    /**
     * Covers only the C0 range 0x00 to 0x1F; DEL (0x7F) and other non-printing characters are not
     * flagged.
     */
    private fun containsControlCharacters(rawPath: String): Boolean =
        rawPath.any { it.code in 0x00..0x1F }

    /**
     * Helper that builds an Unsafe result, used by every rejection branch of classifyEntry; its
     * optional arguments default to an empty trace and no destination.
     */
    private fun unsafe(
        rawEntryName: String,
        normalizedEntryName: String,
        isDirectory: Boolean,
        reason: UnsafeReason,
        transformationSteps: List<String> = emptyList(),
        resolvedDestination: String? = null
    ): EntryValidation.Unsafe = EntryValidation.Unsafe(
        rawEntryName = rawEntryName,
        normalizedEntryName = normalizedEntryName,
        isDirectory = isDirectory,
        reason = reason,
        transformationSteps = transformationSteps,
        resolvedDestination = resolvedDestination
    )
}
