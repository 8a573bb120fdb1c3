/*
 * Turns an extracted PDF into a ParsedTeamlineDocument. It detects the format from the combined
 * plain text, hands off to the matching parser, then applies player name overrides to the result.
 * Every failure comes back as a Result.failure carrying a TeamlineParseError, whether it was
 * returned by a sub-parser or thrown. diagnosticSummary renders a parsed document as short
 * multi-line text.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.ExtractedPdfDocument

object TeamlinePdfParser {

    fun parse(
        document: ExtractedPdfDocument,
        nameOverrides: PlayerNameOverrideResolver = PlayerNameOverrideResolver.IDENTITY,
    ): Result<ParsedTeamlineDocument> = try {
        val plainText = document.combinedPlainText
        val format = TeamlinePdfFormatDetector.detect(plainText)
        val parsed = when (format) {
            TeamlinePdfFormat.LEGACY_ANALYTICOM -> {
                val result = LegacyAnalyticomTeamlineParser.parse(plainText)
                // The `return` inside getOrElse exits parse itself and skips the name overrides. A
                // failure that is not a TeamlineParseError is wrapped, keeping only its message.
                result.getOrElse { throwable ->
                    return Result.failure(throwable as? TeamlineParseError ?: TeamlineParseError.LegacyParseFailed(throwable.message))
                }
            }
            TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA -> {
                // Unlike the legacy parser, the redesigned parser receives the whole document
                // rather than just the plain text.
                val result = RedesignedScottishFaTeamlineParser.parse(document)
                result.getOrElse { throwable ->
                    return Result.failure(throwable as? TeamlineParseError ?: TeamlineParseError.RedesignedParseFailed(throwable.message))
                }
            }
            TeamlinePdfFormat.UNRECOGNIZED -> {
                // Unrecognised text that has a dash separator line gets one legacy attempt. Any
                // failure there is reported as UnrecognisedFormat, not as the legacy error.
                if (TeamlinePdfFormatDetector.hasLoneDashTeamSeparator(plainText)) {
                    LegacyAnalyticomTeamlineParser.parse(plainText)
                        .getOrElse {
                            return Result.failure(TeamlineParseError.UnrecognisedFormat())
                        }
                } else {
                    return Result.failure(TeamlineParseError.UnrecognisedFormat())
                }
            }
        }
        Result.success(PlayerNameOverrideApplicator.apply(parsed, nameOverrides))
    } catch (error: TeamlineParseError) {
        // Thrown TeamlineParseErrors pass through unchanged.
        Result.failure(error)
    } catch (error: Exception) {
        // Any other exception becomes UnexpectedFailure, carrying only its message.
        Result.failure(TeamlineParseError.UnexpectedFailure(error.message))
    }

    /**
     * maxPlayers caps the number of starters listed per team. trimEnd drops the newline left by
     * the last appendLine.
     */
    fun diagnosticSummary(document: ParsedTeamlineDocument, maxPlayers: Int = 6): String =
        buildString {
            appendLine("format=${document.format}")
            appendLine("competition=${document.competitionLine}")
            appendLine("fixture=${document.fixtureLine}")
            appendLine("home=${document.homeTeam.name}")
            appendLine("away=${document.awayTeam.name}")
            appendLine(
                "homeXI=${document.homeTeam.starters.size} awayXI=${document.awayTeam.starters.size} " +
                    "homeSubs=${document.homeTeam.substitutes.size} awaySubs=${document.awayTeam.substitutes.size}",
            )
            appendLine("homeManager=${document.homeTeam.manager}")
            appendLine("awayManager=${document.awayTeam.manager}")
            appendLine("firstHomeStarters:")
            // take returns the whole list when it is shorter than maxPlayers, and throws
            // IllegalArgumentException for a negative count.
            document.homeTeam.starters.take(maxPlayers).forEach { appendLine("  ${it.displayLine}") }
            appendLine("firstAwayStarters:")
            document.awayTeam.starters.take(maxPlayers).forEach { appendLine("  ${it.displayLine}") }
        }.trimEnd()
}
