/*
 * Turns a two-column teamline page, already extracted into positioned text lines, into home and
 * away teams with their starters, substitutes and team managers. parse wraps parseInternal and
 * turns anything thrown into a failed Result. parseInternal first finds the LINEUPS, SUBSTITUTES
 * and STAFF headings and checks their order. It then takes the two team headers under LINEUPS,
 * derives a column divider X from them, and cuts the lines between headings into left and right
 * rows that parsePlayerLine reads as a shirt number plus a name. The assembled document must then
 * pass validatePlausible before it is returned as a success.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.ExtractedPdfDocument
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.PositionedPdfLine
import kotlin.math.abs

object RedesignedScottishFaTeamlineParser {

    /**
     * TeamlineParseError is caught first so typed errors reach the caller unchanged; any other
     * Exception becomes UnexpectedFailure carrying only its message.
     */
    fun parse(document: ExtractedPdfDocument): Result<ParsedTeamlineDocument> =
        try {
            parseInternal(document)
        } catch (error: TeamlineParseError) {
            Result.failure(error)
        } catch (error: Exception) {
            Result.failure(TeamlineParseError.UnexpectedFailure(error.message))
        }

    private fun parseInternal(document: ExtractedPdfDocument): Result<ParsedTeamlineDocument> {
        // Flattening keeps page order and then each page's line order, and every first-match
        // search below depends on that order.
        val allLines = document.pages.flatMap { it.positionedLines }
        if (allLines.isEmpty()) {
            return Result.failure(
                TeamlineParseError.RedesignedParseFailed("no positioned lines"),
            )
        }

        // A heading matches only when the whole line equals the title, ignoring case, so a line
        // like "LINEUPS AND SUBS" is not taken.
        val lineupsHeader = findHeading("LINEUPS", allLines)
            ?: return Result.failure(TeamlineParseError.MissingRequiredHeading("LINEUPS"))
        val subsHeader = findHeading("SUBSTITUTES", allLines)
            ?: return Result.failure(TeamlineParseError.MissingRequiredHeading("SUBSTITUTES"))
        val staffHeader = findHeading("STAFF", allLines)
            ?: return Result.failure(TeamlineParseError.MissingRequiredHeading("STAFF"))

        // Order is strict: a heading on the same page and at the same midY as the next one also
        // fails here.
        if (compareReadingOrder(lineupsHeader, subsHeader) >= 0 ||
            compareReadingOrder(subsHeader, staffHeader) >= 0
        ) {
            return Result.failure(
                TeamlineParseError.RedesignedColumnStructureInvalid("unexpected section order"),
            )
        }

        // detectTeamHeaders returns at most two lines, so this rejects zero or one header.
        val teamHeaders = detectTeamHeaders(allLines, lineupsHeader, subsHeader)
        if (teamHeaders.size != 2) {
            return Result.failure(
                TeamlineParseError.TeamNamesNotFound("expected 2 headers, got ${teamHeaders.size}"),
            )
        }

        // Headers come back sorted by minX, so the left header is the home team.
        val homeName = TeamlinePlayerNameFormatter.cleanTeamName(teamHeaders[0].text)
        val awayName = TeamlinePlayerNameFormatter.cleanTeamName(teamHeaders[1].text)
        if (homeName.isEmpty() || awayName.isEmpty() || homeName == awayName) {
            return Result.failure(
                TeamlineParseError.TeamNamesNotFound("home='$homeName' away='$awayName'"),
            )
        }

        // Width comes from the page holding the home header, or a fixed 595 when no page has that
        // index.
        val pageWidth = document.pages.firstOrNull { it.pageIndex == teamHeaders[0].pageIndex }?.width
            ?: 595f
        val dividerX = columnDividerX(pageWidth, teamHeaders[0], teamHeaders[1])
        // Starter rows are read below the higher of the two team headers.
        val lineupsBreak = if (teamHeaders[0].midY <= teamHeaders[1].midY) teamHeaders[0] else teamHeaders[1]

        val rejectedLines = mutableListOf<String>()
        val homeStarters = parsePlayers(
            allLines, lineupsBreak, subsHeader, ColumnSide.LEFT, dividerX, rejectedLines,
        )
        val awayStarters = parsePlayers(
            allLines, lineupsBreak, subsHeader, ColumnSide.RIGHT, dividerX, rejectedLines,
        )
        // Substitute rows lie strictly between the SUBSTITUTES and STAFF headings, split by the
        // same divider as the starters.
        val homeSubs = parsePlayers(allLines, subsHeader, staffHeader, ColumnSide.LEFT, dividerX, rejectedLines)
        val awaySubs = parsePlayers(allLines, subsHeader, staffHeader, ColumnSide.RIGHT, dividerX, rejectedLines)
        // Either manager may be null without failing the parse.
        val (homeManager, awayManager) = extractManagers(allLines, staffHeader, dividerX)

        val parsed = ParsedTeamlineDocument(
            format = TeamlinePdfFormat.REDESIGNED_SCOTTISH_FA,
            competitionLine = allLines.firstOrNull {
                it.text.contains("Division", ignoreCase = true) ||
                    it.text.contains("Matches", ignoreCase = true) ||
                    it.text.contains("League", ignoreCase = true)
            }?.text,
            fixtureLine = allLines.firstOrNull {
                // Date/Time lines that also say "Printed" are skipped, so a print stamp is not
                // taken as the fixture line.
                it.text.contains("Stadium:", ignoreCase = true) ||
                    (it.text.contains("Date/Time:", ignoreCase = true) && !it.text.contains("Printed", ignoreCase = true))
            }?.text,
            homeTeam = ParsedTeam(
                name = homeName,
                starters = homeStarters,
                substitutes = homeSubs,
                manager = homeManager,
            ),
            awayTeam = ParsedTeam(
                name = awayName,
                starters = awayStarters,
                substitutes = awaySubs,
                manager = awayManager,
            ),
        )

        // A document that built without error can still fail here on counts or row content.
        return validatePlausible(parsed)
    }

    private fun validatePlausible(parsed: ParsedTeamlineDocument): Result<ParsedTeamlineDocument> {
        // These name checks repeat those in parseInternal, so this function also holds for any
        // document passed to it directly.
        if (parsed.homeTeam.name.isEmpty() || parsed.awayTeam.name.isEmpty()) {
            return Result.failure(TeamlineParseError.TeamNamesNotFound())
        }
        if (parsed.homeTeam.name == parsed.awayTeam.name) {
            return Result.failure(TeamlineParseError.TeamNamesNotFound("identical names"))
        }
        // Both sides need exactly 11 starters, e.g. ten home rows give "home=10 away=11".
        if (parsed.homeTeam.starters.size != 11 || parsed.awayTeam.starters.size != 11) {
            return Result.failure(
                TeamlineParseError.IncorrectStarterCount(
                    "home=${parsed.homeTeam.starters.size} away=${parsed.awayTeam.starters.size}",
                ),
            )
        }
        // Zero substitutes is accepted; only more than 12 on either side fails.
        if (parsed.homeTeam.substitutes.size > 12 || parsed.awayTeam.substitutes.size > 12) {
            return Result.failure(
                TeamlineParseError.TooManySubstitutes(
                    "home=${parsed.homeTeam.substitutes.size} away=${parsed.awayTeam.substitutes.size}",
                ),
            )
        }
        val allPlayers = parsed.homeTeam.starters + parsed.homeTeam.substitutes +
            parsed.awayTeam.starters + parsed.awayTeam.substitutes
        for (player in allPlayers) {
            // A staff label inside a player row means a row from the STAFF section was read as a
            // player, which fails the whole document.
            val lower = player.displayLine.lowercase()
            if (lower.contains("manager:") || lower.contains("coach:") || lower.contains("physiotherapist")) {
                return Result.failure(TeamlineParseError.StaffMixedIntoPlayerRows(player.displayLine))
            }
            // shirtNumber as set by the formatter must parse as an integer from 1 to 99.
            val number = player.shirtNumber?.toIntOrNull()
            if (number == null || number !in 1..99) {
                return Result.failure(TeamlineParseError.InvalidPlayerRows(player.displayLine))
            }
            // Any all-digit token of five or more characters left in a display line fails the
            // document.
            for (token in player.displayLine.split(Regex("\\s+"))) {
                if (isRegistrationToken(token)) {
                    return Result.failure(
                        TeamlineParseError.InvalidPlayerRows("registration in ${player.displayLine}"),
                    )
                }
            }
        }
        return Result.success(parsed)
    }

    private fun findHeading(title: String, items: List<PositionedPdfLine>): PositionedPdfLine? =
        items.firstOrNull { it.text.equals(title, ignoreCase = true) }

    private fun detectTeamHeaders(
        items: List<PositionedPdfLine>,
        lineups: PositionedPdfLine,
        substitutes: PositionedPdfLine,
    ): List<PositionedPdfLine> {
        // Candidates must be on the LINEUPS page, more than 2 units below LINEUPS and above
        // SUBSTITUTES, and not readable as a player row. They must also have no colon, contain a
        // letter, be at least 3 characters long, and hold more than registration or nationality
        // tokens.
        val candidates = items.filter { item ->
            item.pageIndex == lineups.pageIndex &&
                item.midY > lineups.midY + 2f &&
                item.midY < substitutes.midY - 2f &&
                parsePlayerLine(item.text) == null &&
                !item.text.contains(":") &&
                item.text.any { it.isLetter() } &&
                item.text.length >= 3 &&
                !item.text.contains("LINEUPS", ignoreCase = true) &&
                !item.text.contains("MATCH OFFICIALS", ignoreCase = true) &&
                !isRegistrationOrNationalityOnly(item.text)
        }.sortedBy { it.midY }

        val topCandidate = candidates.firstOrNull() ?: return emptyList()
        // The topmost candidate fixes a band of lines within 10 units of its midY. For example,
        // candidates at midY 120 (minX 300), 122 (minX 40) and 150 give the two lines with minX 40
        // and then minX 300.
        val band = candidates.filter { abs(it.midY - topCandidate.midY) < 10f }
            .sortedBy { it.minX }
        return if (band.size >= 2) band.take(2) else band
    }

    private fun columnDividerX(
        pageWidth: Float,
        leftHeader: PositionedPdfLine,
        rightHeader: PositionedPdfLine,
    ): Float {
        // With pageWidth 595, left maxX 200 and right minX 320 give gap 120 > 89.25 and midGap
        // 260, inside 148.75 to 446.25, so the result is 260.
        val gap = rightHeader.minX - leftHeader.maxX
        val midGap = (leftHeader.maxX + rightHeader.minX) / 2f
        if (gap > pageWidth * 0.15f && midGap > pageWidth * 0.25f && midGap < pageWidth * 0.75f) {
            return midGap
        }
        // If that test fails, e.g. right minX 250 with gap 50, the divider is 246, which lies
        // inside 208.25 to 446.25. Otherwise the divider is the page centre, 297.5.
        val fallback = rightHeader.minX - 4f
        val midpoint = pageWidth * 0.5f
        return if (fallback > pageWidth * 0.35f && fallback < pageWidth * 0.75f) {
            fallback
        } else {
            midpoint
        }
    }

    /**
     * Page index decides first, then the smaller midY counts as earlier; lines on the same page
     * with equal midY compare as 0.
     */
    private fun compareReadingOrder(a: PositionedPdfLine, b: PositionedPdfLine): Int {
        if (a.pageIndex != b.pageIndex) return a.pageIndex.compareTo(b.pageIndex)
        return a.midY.compareTo(b.midY)
    }

    /**
     * Both bounds are exclusive, so the boundary headings and any line at their exact position on
     * their page are left out.
     */
    private fun isInReadingOrderBand(
        item: PositionedPdfLine,
        after: PositionedPdfLine,
        before: PositionedPdfLine,
    ): Boolean =
        compareReadingOrder(item, after) > 0 && compareReadingOrder(item, before) < 0

    private fun parsePlayers(
        items: List<PositionedPdfLine>,
        after: PositionedPdfLine,
        before: PositionedPdfLine,
        column: ColumnSide,
        dividerX: Float,
        rejected: MutableList<String>,
    ): List<ParsedPlayer> {
        // A line whose midX equals dividerX goes to the right column.
        val region = items.filter { item ->
            if (!isInReadingOrderBand(item, after, before)) return@filter false
            when (column) {
                ColumnSide.LEFT -> item.midX < dividerX
                ColumnSide.RIGHT -> item.midX >= dividerX
            }
        }.sortedWith { a, b -> compareReadingOrder(a, b) }

        // Fragments on the same page within 5 units vertically form one row.
        val rows = mutableListOf<MutableList<PositionedPdfLine>>()
        // Each line is compared with the first line of the current row, not the last. For example,
        // midY 100, 104 and 108 give rows [100, 104] and [108]. The region is sorted, so each row
        // is contiguous.
        for (line in region) {
            val last = rows.lastOrNull()
            if (last != null && last[0].pageIndex == line.pageIndex &&
                abs(last[0].midY - line.midY) <= 5f
            ) {
                last.add(line)
            } else {
                rows.add(mutableListOf(line))
            }
        }

        val players = mutableListOf<ParsedPlayer>()
        rowLoop@ for (row in rows) {
            val ordered = row.sortedBy { it.minX }
            // Fragments that hold only registration or nationality tokens are dropped before
            // joining, and a row left empty is skipped without being recorded.
            val fragments = ordered.filter { !isRegistrationOrNationalityOnly(it.text) }
            if (fragments.isEmpty()) continue
            val combined = fragments.joinToString(" ") { it.text }
            // The whole row is tried as one line first; if that fails, the first fragment that
            // parses on its own wins, and otherwise the joined text is recorded as rejected.
            val combinedPlayer = parsePlayerLine(combined)
            if (combinedPlayer != null) {
                players.add(combinedPlayer)
                continue
            }
            for (fragment in fragments) {
                val fragmentPlayer = parsePlayerLine(fragment.text)
                if (fragmentPlayer != null) {
                    players.add(fragmentPlayer)
                    continue@rowLoop
                }
            }
            rejected.add(combined)
        }
        // Players with the same displayLine are merged, keeping the first.
        return players.distinctBy { it.displayLine }
    }

    /**
     * For example, "12345 SCO 7 JohnSmith 67890" loses its leading tokens to give ["7",
     * "JohnSmith", "67890"]. Trimming the trailing registration gives ["7", "JohnSmith"], and
     * splitting the glued name gives "7 John Smith".
     */
    private fun parsePlayerLine(text: String): ParsedPlayer? {
        val normalized = normalizeFragment(text)
        val tokens = normalized.split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        // Leading registration and nationality tokens are dropped so the shirt number can be the
        // first token.
        while (tokens.isNotEmpty() && (isRegistrationToken(tokens.first()) || isNationalityToken(tokens.first()))) {
            tokens.removeAt(0)
        }
        val number = tokens.firstOrNull() ?: return null
        if (!isShirtNumberToken(number)) return null
        // Skips rows such as "4 th official".
        if (tokens.size >= 3 && tokens[1].lowercase() in listOf("st", "nd", "rd", "th") &&
            tokens[2].lowercase().contains("official")
        ) {
            return null
        }
        // This checks the raw text, so "official" or "referee" anywhere in the line rejects it.
        if (text.lowercase().contains("official") || text.lowercase().contains("referee")) return null

        while (tokens.isNotEmpty() && (isNationalityToken(tokens.last()) || isRegistrationToken(tokens.last()))) {
            tokens.removeAt(tokens.lastIndex)
        }
        // A shirt number alone, with no other token, is not a player.
        if (tokens.size < 2) return null

        val cleaned = mutableListOf<String>()
        tokens.forEachIndexed { index, token ->
            if (index == 0) {
                cleaned.add(token)
            } else if (!isRegistrationToken(token) && !isNationalityToken(token)) {
                cleaned.add(unstickCamelCaseToken(token))
            }
        }

        if (cleaned.size < 2) return null
        // At least one token after the number must begin with a letter, so "7 8" is rejected.
        val firstName = cleaned.drop(1).firstOrNull { it.firstOrNull()?.isLetter() == true }
        if (firstName == null) return null

        val line = cleaned.joinToString(" ")
        // Turning the cleaned line into a ParsedPlayer is left to the formatter.
        return TeamlinePlayerNameFormatter.toParsedPlayer(line)
    }

    // Splits glued names like "JohnSmith", leaving "Mc"/"Mac" prefixes intact.
    private fun unstickCamelCaseToken(token: String): String {
        // Tokens shorter than 3 characters cannot hold a lower-upper-lower run and come back
        // unchanged.
        if (token.length < 3) return token
        val builder = StringBuilder()
        for (i in token.indices) {
            builder.append(token[i])
            // Past the last character the loop ends; with no second character ahead the check is
            // skipped, and the next pass appends the final character.
            val next = token.getOrNull(i + 1) ?: break
            val after = token.getOrNull(i + 2) ?: continue
            // In "JohnSmith", the pass at 'n' sees 'S' then 'm' and adds a space, giving "John
            // Smith". In "McDonald", the text built so far is "Mc", so no space is added.
            if (token[i].isLowerCase() && next.isUpperCase() && after.isLowerCase()) {
                val prefix = builder.toString()
                if (!prefix.endsWith("Mc", ignoreCase = true) &&
                    !prefix.endsWith("Mac", ignoreCase = true)
                ) {
                    builder.append(' ')
                }
            }
        }
        return builder.toString()
    }

    private fun normalizeFragment(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        // Runs of whitespace collapse to one space; input that is blank gives "".
        return trimmed.replace(Regex("\\s+"), " ").trim()
    }

    private fun isShirtNumberToken(token: String): Boolean {
        val number = token.toIntOrNull() ?: return false
        return number in 1..99
    }

    /**
     * Only all-digit tokens of five or more characters count here, so one- and two-digit shirt
     * numbers are never mistaken for them.
     */
    private fun isRegistrationToken(token: String): Boolean =
        token.length >= 5 && token.all { it.isDigit() }

    private fun isNationalityToken(token: String): Boolean {
        // Matching ignores case, so "sco" and "n/a" also count as nationality tokens.
        val normalized = token.uppercase()
        return normalized == "N/A" || normalized == "NA" || normalized in NATIONALITY_TOKENS
    }

    private fun isRegistrationOrNationalityOnly(text: String): Boolean {
        val tokens = normalizeFragment(text).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Blank text counts as registration-only, so blank fragments are filtered out of rows.
        if (tokens.isEmpty()) return true
        return tokens.all { isRegistrationToken(it) || isNationalityToken(it) }
    }

    private fun extractManagers(
        items: List<PositionedPdfLine>,
        staff: PositionedPdfLine,
        dividerX: Float,
    ): Pair<String?, String?> {
        // Only lines on the STAFF page and more than 2 units below that heading are searched; the
        // first labelled line on the requested side gives the name.
        fun managerNameOnSide(side: ColumnSide): String? {
            val line = items.firstOrNull { item ->
                if (item.pageIndex != staff.pageIndex || item.midY <= staff.midY + 2f) return@firstOrNull false
                if (!isTeamManagerLabel(item.text)) return@firstOrNull false
                when (side) {
                    ColumnSide.LEFT -> item.midX < dividerX
                    ColumnSide.RIGHT -> item.midX >= dividerX
                }
            } ?: return null
            return managerNameFromLine(line.text)
        }
        return managerNameOnSide(ColumnSide.LEFT) to managerNameOnSide(ColumnSide.RIGHT)
    }

    private fun isTeamManagerLabel(text: String): Boolean {
        val lower = text.lowercase().replace(Regex("\\s+"), " ")
            .replace("teammanager:", "team manager:").trim()
        // Assistant manager lines are excluded, while "TeamManager:" with no space is normalised
        // above and still accepted.
        if (lower.contains("assistant team manager:")) return false
        return lower.startsWith("team manager:")
    }

    private fun managerNameFromLine(text: String): String? {
        val normalized = text.replace(Regex("(?i)teammanager:"), "Team Manager:")
        // The name is whatever follows the first colon, trimmed, and a label with nothing after it
        // gives null.
        val idx = normalized.indexOf(':')
        if (idx < 0) return null
        return normalized.substring(idx + 1).trim().takeIf { it.isNotEmpty() }
    }

    private enum class ColumnSide { LEFT, RIGHT }

    /**
     * Codes are compared in uppercase. Any token equal to one of them, such as a short surname, is
     * also stripped from player rows.
     */
    private val NATIONALITY_TOKENS = setOf(
        "SCO", "ENG", "WAL", "NIR", "IRL", "FRA", "ESP", "GER", "ITA", "POR",
        "NED", "BEL", "USA", "CAN", "AUS", "NZL", "POL", "ROU", "SUI", "AUT",
        "DEN", "SWE", "NOR", "FIN", "CZE", "SVK", "HUN", "GRE", "TUR", "BRA",
        "ARG", "URU", "CHI", "COL", "MEX", "JPN", "KOR", "CHN", "RSA", "EGY",
        "MAR", "GHA", "NGA", "CIV", "SEN", "CMR", "ALG", "TUN",
    )
}
