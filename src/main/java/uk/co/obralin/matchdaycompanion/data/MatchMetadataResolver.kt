/*
 * Decides whether an imported package carries a usable match, returning either the parsed match or
 * a failure with a display message. Non-match packages pass through with no match. Match packages
 * need match.json text, which must parse through MatchJsonValidator. When package.json also
 * describes a match, every compared field must agree after trimming. The checks run in that order
 * and stop at the first failure, so a parse error is reported before any mismatch.
 */
package uk.co.obralin.matchdaycompanion.data

object MatchMetadataResolver {

    /**
     * Field labels paired with their getters; the label is what mismatch messages print, and a
     * field left out of this list is never compared.
     */
    private val COMPARED_FIELDS: List<Pair<String, (Match) -> String>> = listOf(
        "matchId" to Match::matchId,
        "homeTeam" to Match::homeTeam,
        "awayTeam" to Match::awayTeam,
        "competition" to Match::competition,
        "venue" to Match::venue,
        "date" to Match::date,
        "kickOff" to Match::kickOff,
    )

    data class FieldMismatch(
        val field: String,
        val matchJsonValue: String,
        val packageJsonValue: String,
    )

    sealed class Resolution {
        data class Resolved(val match: Match?) : Resolution()

        data class Failure(
            val reason: ImportFailureReason,
            val detailMessage: String?,
        ) : Resolution()
    }

    fun resolve(
        packageType: String?,
        matchJsonText: String?,
        packageJsonMatch: Match?,
    ): Resolution {
        // Any other type, including null, yields Resolved with a null match rather than a failure.
        if (packageType != "match") {
            return Resolution.Resolved(match = null)
        }

        if (matchJsonText == null) {
            return Resolution.Failure(
                reason = ImportFailureReason.MISSING_MATCH_JSON,
                detailMessage = buildString {
                    append(ImportFailureReason.MISSING_MATCH_JSON.message)
                    append("\n\nMatch packages must include:\n")
                    append(MatchValidationError.MATCH_JSON_FILE_NAME)
                    append("\n")
                }.trimEnd(),
            )
        }

        // A null match means parsing failed; the detail is null if the validator supplied no
        // error.
        val (match, error) = MatchJsonValidator.validateAndParse(matchJsonText)
        if (match == null) {
            return Resolution.Failure(
                reason = ImportFailureReason.INVALID_MATCH_JSON,
                detailMessage = error?.toDisplayMessage(),
            )
        }

        // With no package.json match there is nothing to compare, so a valid match.json resolves
        // on its own.
        if (packageJsonMatch != null) {
            val mismatches = fieldMismatches(
                matchJson = match,
                packageJson = packageJsonMatch,
            )
            if (mismatches.isNotEmpty()) {
                return Resolution.Failure(
                    reason = ImportFailureReason.MATCH_METADATA_MISMATCH,
                    detailMessage = mismatchMessage(mismatches),
                )
            }
        }

        return Resolution.Resolved(match = match)
    }

    fun fieldMismatches(
        matchJson: Match,
        packageJson: Match,
    ): List<FieldMismatch> {
        // Values are trimmed before comparing and stored trimmed, so " Arsenal" equals "Arsenal";
        // results keep COMPARED_FIELDS order and are empty when all agree.
        return COMPARED_FIELDS.mapNotNull { (field, extractor) ->
            val matchJsonValue = extractor(matchJson).trim()
            val packageJsonValue = extractor(packageJson).trim()
            if (matchJsonValue == packageJsonValue) {
                null
            } else {
                FieldMismatch(
                    field = field,
                    matchJsonValue = matchJsonValue,
                    packageJsonValue = packageJsonValue,
                )
            }
        }
    }

    private fun mismatchMessage(mismatches: List<FieldMismatch>): String {
        // The final trimEnd drops the last newline so the message ends on the rebuild hint.
        return buildString {
            append(ImportFailureReason.MATCH_METADATA_MISMATCH.message)
            append("\n\n")
            append(MatchValidationError.MATCH_JSON_FILE_NAME)
            append(" and package.json disagree:\n")
            // One block per mismatched field, for example "venue:" followed by the match.json
            // value and then the package.json value.
            mismatches.forEach { mismatch ->
                append("\n")
                append("${mismatch.field}:\n")
                append("match.json: ${mismatch.matchJsonValue}\n")
                append("package.json: ${mismatch.packageJsonValue}\n")
            }
            append("\nRebuild the package so both files agree.\n")
        }.trimEnd()
    }
}
