/*
 * Turns the plain text of a legacy Analyticom COMET team-sheet PDF into a ParsedTeamlineDocument
 * with the competition line, fixture line, both team names, starters, substitutes and managers.
 * parse wraps parseInternal and turns every thrown error or null into a Result.failure.
 * parseInternal reads the team names first, then needs an "Age category" line, which anchors the
 * substitutes scan and the team header search. Starters come from per-team blocks when both
 * headers sit on different lines, and otherwise from a flat two-column scan. The private helpers
 * classify lines (player, staff, footer, team name) and split table rows into a left (home) and
 * right (away) column.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

/**
 * Parses teamline text from the legacy Analyticom COMET PDF layout.
 */
object LegacyAnalyticomTeamlineParser {

    fun parse(plainText: String): Result<ParsedTeamlineDocument> =
        try {
            // TeamlineParseError subclasses thrown inside keep their own type, and any other
            // exception is wrapped as UnexpectedFailure with only its message.
            val document = parseInternal(plainText)
            if (document != null) {
                Result.success(document)
            } else {
                Result.failure(TeamlineParseError.LegacyParseFailed("parse returned null"))
            }
        } catch (e: TeamlineParseError) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(TeamlineParseError.UnexpectedFailure(e.message))
        }

    private fun parseInternal(text: String): ParsedTeamlineDocument? {
        // Splitting on '\r' and '\n' separately turns each CRLF into an extra empty line, so every
        // later scan skips blank lines rather than treating them as breaks.
        val lines = text.split('\r', '\n').map { it.trim() }

        // Takes the first line holding both the case-sensitive word "Division" and a slash, or
        // null if no line has both.
        val division = lines.firstOrNull { it.contains("Division") && it.contains("/") }
        // Uses the first line with either label, so a Stadium line that comes before the Date/time
        // line becomes the fixture line.
        val date = lines.firstOrNull {
            it.contains("Date/time:", ignoreCase = true) ||
                it.contains("Stadium:", ignoreCase = true)
        }

        // Matches only a line that is exactly "-" after trimming, with the team names on the
        // nearest non-blank lines above and below it.
        val dashIdx = lines.indexOf("-")
        val home: String
        val away: String
        if (dashIdx < 0) {
            // Takes the first line of the form "X - Y" that parseInlineTeamSeparator accepts; for
            // example "Rovers FC - United AFC" gives home "Rovers FC" and away "United AFC".
            val inline = lines.firstNotNullOfOrNull { parseInlineTeamSeparator(it) }
                ?: throw TeamlineParseError.MissingLegacySeparator("no lone '-' or inline ' - ' team pair")
            home = TeamlinePlayerNameFormatter.cleanTeamName(inline.first)
            away = TeamlinePlayerNameFormatter.cleanTeamName(inline.second)
        } else {
            // Walks back past blank lines to the home name; if only blanks lie above the dash, h
            // ends at -1.
            var h = dashIdx - 1
            while (h >= 0 && lines[h].isEmpty()) h--
            var a = dashIdx + 1
            while (a < lines.size && lines[a].isEmpty()) a++
            if (h < 0 || a >= lines.size) {
                throw TeamlineParseError.TeamNamesNotFound("dash neighbours empty")
            }
            home = TeamlinePlayerNameFormatter.cleanTeamName(lines[h])
            away = TeamlinePlayerNameFormatter.cleanTeamName(lines[a])
        }

        // Both the substitutes scan and the header search start only after this anchor, so lines
        // above it are never read as players.
        val ageIdx = lines.indexOfFirst { it.contains("Age category", ignoreCase = true) }
        if (ageIdx < 0) {
            throw TeamlineParseError.MissingAgeCategoryAnchor()
        }

        // Substitutes are parsed once here and used by both the block path and the flat path
        // below.
        val (homeSubstitutes, awaySubstitutes) = parseSubstitutesByLayout(lines, ageIdx, home, away)

        val homeHeaderIdx = findTeamHeaderIndex(lines, home, ageIdx)
        val awayHeaderIdx = findTeamHeaderIndex(lines, away, ageIdx)
        // The two-column path needs both headers on different lines. The earlier block stops at
        // the later header, and the later block runs until a footer or a staff line other than the
        // Team Manager line. If both names share one line, the flat parse below is used.
        if (homeHeaderIdx != null && awayHeaderIdx != null && homeHeaderIdx != awayHeaderIdx) {
            val homeBlock: TeamBlockParsed
            val awayBlock: TeamBlockParsed
            if (homeHeaderIdx < awayHeaderIdx) {
                // Home is always read from the left column and away from the right, whichever
                // header comes first in the text.
                homeBlock = parseTeamBlock(lines, homeHeaderIdx, awayHeaderIdx, ColumnSide.LEFT, home, away)
                awayBlock = parseTeamBlock(lines, awayHeaderIdx, stopBefore = null, ColumnSide.RIGHT, home, away)
            } else {
                homeBlock = parseTeamBlock(lines, homeHeaderIdx, stopBefore = null, ColumnSide.LEFT, home, away)
                awayBlock = parseTeamBlock(lines, awayHeaderIdx, homeHeaderIdx, ColumnSide.RIGHT, home, away)
            }
            // The earlier block ends at the later header, before any staff line, so a manager
            // the blocks do not hold is taken from the Team Manager lines.
            val managers = extractManagersFromComet(lines)
            return ParsedTeamlineDocument(
                format = TeamlinePdfFormat.LEGACY_ANALYTICOM,
                competitionLine = division,
                fixtureLine = date,
                homeTeam = ParsedTeam(
                    name = home,
                    starters = homeBlock.starters,
                    substitutes = homeSubstitutes,
                    manager = homeBlock.manager ?: managers.first,
                ),
                awayTeam = ParsedTeam(
                    name = away,
                    starters = awayBlock.starters,
                    substitutes = awaySubstitutes,
                    manager = awayBlock.manager ?: managers.second,
                ),
            )
        }

        // Flat path: keeps the lines after the age anchor up to the first staff line; blank lines
        // do not stop the run and are then dropped.
        val afterAge = lines
            .drop(ageIdx + 1)
            .takeWhile { line ->
                if (line.isEmpty()) return@takeWhile true
                if (isStaffLine(line)) return@takeWhile false
                true
            }
            .filter { it.isNotEmpty() }
            .map { TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(it) }

        // Only rows before the Substitutions heading count as starters, so substitutes are not
        // counted twice.
        val subsIdx = afterAge.indexOfFirst { it.contains("Substitutions", ignoreCase = true) }
        val bodyRows = if (subsIdx >= 0) afterAge.take(subsIdx) else afterAge

        var homeRows = mutableListOf<ParsedPlayer>()
        var awayRows = mutableListOf<ParsedPlayer>()
        // Rows that don't split into two player columns are skipped here, and each side stops at
        // 11 players.
        for (row in bodyRows) {
            val cols = splitTwoColumnPlayerRow(row) ?: continue
            val left = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(cols.first)
            val right = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(cols.second)
            if (isPlayerLine(left) && homeRows.size < 11) {
                homeRows.add(TeamlinePlayerNameFormatter.toParsedPlayer(left))
            }
            if (isPlayerLine(right) && awayRows.size < 11) {
                awayRows.add(TeamlinePlayerNameFormatter.toParsedPlayer(right))
            }
        }

        // If either side is short of 11, both lists are rebuilt from every row that starts with a
        // shirt number, in order. For example, 22 one-per-line rows give rows 1 to 11 to home and
        // rows 12 to 22 to away.
        if (homeRows.size < 11 || awayRows.size < 11) {
            val players = bodyRows.filter(::isPlayerLine)
            homeRows = players.take(11).map { TeamlinePlayerNameFormatter.toParsedPlayer(it) }.toMutableList()
            awayRows = players.drop(11).take(11).map { TeamlinePlayerNameFormatter.toParsedPlayer(it) }.toMutableList()
        }

        // The flat path never collects managers from player rows, so both come only from the Team
        // Manager lines.
        val managers = extractManagersFromComet(lines)

        return ParsedTeamlineDocument(
            format = TeamlinePdfFormat.LEGACY_ANALYTICOM,
            competitionLine = division,
            fixtureLine = date,
            homeTeam = ParsedTeam(
                name = home,
                starters = homeRows,
                substitutes = homeSubstitutes,
                manager = managers.first,
            ),
            awayTeam = ParsedTeam(
                name = away,
                starters = awayRows,
                substitutes = awaySubstitutes,
                manager = managers.second,
            ),
        )
    }

    /**
     * Holds what parseTeamBlock reads from one team's block: its starters and the last Team
     * Manager name seen in that block.
     */
    private data class TeamBlockParsed(
        val starters: List<ParsedPlayer> = emptyList(),
        val manager: String? = null,
    )

    private enum class ColumnSide { LEFT, RIGHT }

    /**
     * Reads lines from just after headerIdx up to stopBefore (exclusive) or the end of the text,
     * taking the player text from the given column side. The Team Manager check comes before the
     * staff check because isStaffLine also matches "team manager:" lines, and otherwise those
     * lines would end the block before the manager is read.
     */
    private fun parseTeamBlock(
        lines: List<String>,
        headerIdx: Int,
        stopBefore: Int?,
        side: ColumnSide,
        homeTeam: String,
        awayTeam: String,
    ): TeamBlockParsed {
        val starters = mutableListOf<ParsedPlayer>()
        var idx = headerIdx + 1
        var manager: String? = null
        val end = stopBefore ?: lines.size

        while (idx < end) {
            val line = lines[idx].trim()
            if (line.isEmpty()) {
                idx++
                continue
            }
            val managerName = extractManagerName(line)
            if (managerName != null) {
                manager = managerName
                idx++
                continue
            }

            // A footer, any other staff line or the substitutions heading ends the block.
            if (isBlockFooterLine(line) || isStaffLine(line)) break
            // "Substitutions" is tested here as well because the later block has no stopBefore and
            // would otherwise read the substitutes as starters.
            if (line.contains("Substitutions", ignoreCase = true)) break

            // Header lines naming either team are skipped, for example a repeated two-column
            // header with both names.
            if (isTeamNameLine(line, homeTeam) || isTeamNameLine(line, awayTeam)) {
                idx++
                continue
            }

            // For a two-column row only this side's column is used; a line that doesn't split is
            // taken whole if it starts with a shirt number.
            val playerText = playerText(line, side)
            if (playerText != null) {
                starters.add(TeamlinePlayerNameFormatter.toParsedPlayer(playerText))
            }
            idx++
        }

        return TeamBlockParsed(starters = starters, manager = manager)
    }

    /**
     * ACTIVE reads both columns; SEEK_AWAY passes over staff lines until the first away
     * substitute; AWAY_ACTIVE reads away substitutes until a staff line; DONE stops at the next
     * non-blank line.
     */
    private enum class Phase { ACTIVE, SEEK_AWAY, AWAY_ACTIVE, DONE }
    private enum class SingleColumnSide { HOME, AWAY }

    /**
     * Reads substitutes after the "Substitutions" heading, from two-column rows or
     * single-column runs for each team.
     */
    private fun parseSubstitutesByLayout(
        lines: List<String>,
        ageIdx: Int,
        home: String,
        away: String,
    ): Pair<List<ParsedPlayer>, List<ParsedPlayer>> {
        // With no Substitutions heading after the age anchor, both substitute lists are empty.
        val subsIdx = (ageIdx + 1 until lines.size)
            .firstOrNull { lines[it].contains("Substitutions", ignoreCase = true) }
            ?: return emptyList<ParsedPlayer>() to emptyList()

        val homeSubs = mutableListOf<ParsedPlayer>()
        val awaySubs = mutableListOf<ParsedPlayer>()
        // Single-column lines go to the home list until a line naming only the away team switches
        // sides.
        var side = SingleColumnSide.HOME
        var phase = Phase.ACTIVE

        for (i in (subsIdx + 1) until lines.size) {
            val line = lines[i]
            if (line.isEmpty()) continue
            // A footer line ends the scan in every phase, while a repeated Substitutions heading
            // is only skipped.
            if (isBlockFooterLine(line)) break
            if (line.contains("Substitutions", ignoreCase = true)) continue

            when (phase) {
                Phase.DONE -> break
                // The away run may share lines with a trailing CONFIRMED stamp, so the player
                // after the timezone token is tried first, and then the right-hand column.
                Phase.AWAY_ACTIVE -> {
                    if (isStaffLine(line)) break
                    val trailing = splitConfirmedLineTrailingPlayer(line)
                    when {
                        trailing != null -> awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(trailing))
                        else -> playerText(line, ColumnSide.RIGHT)?.let {
                            awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(it))
                        }
                    }
                }
                // Lines that give no player keep the scan in SEEK_AWAY, so text between the staff
                // block and the away list is passed over.
                Phase.SEEK_AWAY -> {
                    when {
                        isStaffLine(line) -> continue
                        else -> {
                            val trailing = splitConfirmedLineTrailingPlayer(line)
                            when {
                                trailing != null -> {
                                    awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(trailing))
                                    phase = Phase.AWAY_ACTIVE
                                }
                                else -> {
                                    val text = playerText(line, ColumnSide.RIGHT)
                                    if (text != null) {
                                        awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(text))
                                        phase = Phase.AWAY_ACTIVE
                                    }
                                }
                            }
                        }
                    }
                }
                Phase.ACTIVE -> {
                    // In ACTIVE, the first staff line with no away substitutes yet means the away
                    // list follows the home staff block. If away substitutes were already read
                    // from two-column rows, the list is finished.
                    if (isStaffLine(line)) {
                        if (awaySubs.isEmpty()) {
                            phase = Phase.SEEK_AWAY
                        } else {
                            phase = Phase.DONE
                        }
                        continue
                    }

            // A two-column row either names the teams, which sets the single-column side, or adds
            // each column that starts with a shirt number to its side.
            val cols = splitTwoColumnPlayerRow(line)
            if (cols != null) {
                val left = cols.first
                val right = cols.second
                val leftIsTeam = isTeamNameLine(left, home)
                val rightIsTeam = isTeamNameLine(right, away)
                when {
                    // A header with both names, such as "Home FC    Away FC", resets the side to
                    // home.
                    leftIsTeam && rightIsTeam -> side = SingleColumnSide.HOME
                    leftIsTeam && !rightIsTeam -> side = SingleColumnSide.HOME
                    rightIsTeam && !leftIsTeam -> side = SingleColumnSide.AWAY
                    else -> {
                        val l = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(left)
                        val r = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(right)
                        if (isPlayerLine(l)) homeSubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(l))
                        if (isPlayerLine(r)) awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(r))
                    }
                }
                continue
            }

                    when {
                        // A single-column line that names only one team switches the side. A line
                        // naming both matches neither branch and falls through to playerText,
                        // which returns null unless it starts with a shirt number.
                        isTeamNameLine(line, home) && !isTeamNameLine(line, away) -> {
                            side = SingleColumnSide.HOME
                            continue
                        }
                        isTeamNameLine(line, away) && !isTeamNameLine(line, home) -> {
                            side = SingleColumnSide.AWAY
                            continue
                        }
                    }

                    // Home lines are read as the left column and away lines as the right column
                    // when they split.
                    playerText(
                        line,
                        if (side == SingleColumnSide.HOME) ColumnSide.LEFT else ColumnSide.RIGHT,
                    )?.let {
                        when (side) {
                            SingleColumnSide.HOME -> homeSubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(it))
                            SingleColumnSide.AWAY -> awaySubs.add(TeamlinePlayerNameFormatter.toParsedPlayer(it))
                        }
                    }
                }
            }
        }

        return homeSubs to awaySubs
    }

    /**
     * Returns the chosen column of a splittable row, or the whole line otherwise, but only when
     * the text starts with a shirt number; otherwise it returns null.
     */
    private fun playerText(line: String, side: ColumnSide): String? {
        val cols = splitTwoColumnPlayerRow(line)
        if (cols != null) {
            val raw = when (side) {
                ColumnSide.LEFT -> cols.first
                ColumnSide.RIGHT -> cols.second
            }
            val text = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(raw)
            if (isPlayerLine(text)) return text
            return null
        }
        val solo = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(line)
        if (isPlayerLine(solo)) return solo
        return null
    }

    /**
     * A player line has a first whitespace token that is an integer from 1 to 99. For example "7 A
     * Player" passes, while "100 A Player" and "A Player 7" fail. Lines mentioning officials or
     * referees, or starting with "ar", are rejected first.
     */
    private fun isPlayerLine(line: String): Boolean {
        val trimmed = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(line)
        val lower = trimmed.lowercase()
        if ("official" in lower || "referee" in lower || lower.startsWith("ar1") || lower.startsWith("ar2") || lower.startsWith("ar")) {
            return false
        }
        val parts = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.size >= 3 && parts[1].lowercase() in listOf("st", "nd", "rd", "th") && parts[2].lowercase().contains("official")) {
            return false
        }
        val number = parts.firstOrNull()?.toIntOrNull()
        return number != null && number in 1..99
    }

    /**
     * Needs a case-insensitive "team manager:" prefix and returns the trimmed text after the first
     * colon. For example "Team Manager: A Name" gives "A Name", and "Team Manager:" alone gives
     * null.
     */
    private fun extractManagerName(line: String): String? {
        if (!line.lowercase().startsWith("team manager:")) return null
        val colon = line.indexOf(':')
        if (colon < 0) return null
        return line.substring(colon + 1).trim().ifEmpty { null }
    }

    /**
     * These are case-insensitive substring tests, so any line containing "Captain" anywhere counts
     * as a footer.
     */
    private fun isBlockFooterLine(line: String): Boolean =
        line.contains("GK CP:", ignoreCase = true) ||
            line.contains("Goalkeeper:", ignoreCase = true) ||
            line.contains("Captain", ignoreCase = true) ||
            line.contains("Page:", ignoreCase = true) ||
            line.contains("Start List", ignoreCase = true) ||
            line.contains("Analyticom COMET", ignoreCase = true)

    /**
     * Prefix tests apply to coach, team manager and "other" labels; the remaining labels match
     * anywhere in the line, so a two-column staff row also counts.
     */
    private fun isStaffLine(line: String): Boolean {
        val lower = line.lowercase()
        if (lower.startsWith("coach:") || lower.contains("head coach:")) return true
        if (lower.startsWith("team manager:") || lower.contains("assistant team manager:")) return true
        if (lower.startsWith("other:")) return true
        if (lower.contains("goalkeeping coach:") ||
            lower.contains("chartered physiotherapist:") ||
            lower.contains("performance coach:") ||
            lower.contains("gk cp:") ||
            lower.contains("goalkeeper:") ||
            lower.contains("captain") ||
            lower.contains("page:")
        ) {
            return true
        }
        return false
    }

    /**
     * Matches the exact name, or a line that contains it and is at most 10 characters longer. For
     * team "Rovers", the line "Rovers FC (H)" (13 characters, limit 16) matches.
     */
    private fun isTeamNameLine(line: String, teamName: String): Boolean {
        val t = line.trim()
        if (t.isEmpty()) return false
        val target = teamName.lowercase()
        val lower = t.lowercase()
        if (lower == target) return true
        if (lower.contains(target) && lower.length <= target.length + 10) return true
        return false
    }

    /**
     * Find team header when it may be on the same line as the other team (two-column table).
     */
    private fun findTeamHeaderIndex(lines: List<String>, teamName: String, afterAgeIndex: Int): Int? {
        // The search stops at the first staff line. Each line is tested whole and then as two
        // wide-space columns, so both teams can return the same index when they share a header
        // line.
        for (i in (afterAgeIndex + 1) until lines.size) {
            val line = lines[i]
            if (isStaffLine(line)) break
            if (isTeamNameLine(line, teamName)) return i
            val cols = splitTwoColumnsByWideSpace(line)
            if (cols != null && (isTeamNameLine(cols.first, teamName) || isTeamNameLine(cols.second, teamName))) {
                return i
            }
        }
        return null
    }

    /** 2+ whitespace splits a table row into left and right columns. */
    private fun splitTwoColumnsByWideSpace(line: String): Pair<String, String>? {
        // Splits only at the first run of two or more whitespace characters, and later runs stay
        // inside the right part. For example "7 A B   8 C D" gives ("7 A B", "8 C D").
        val match = Regex("\\s{2,}").find(line) ?: return null
        val left = line.substring(0, match.range.first).trim()
        val right = line.substring(match.range.last + 1).trim()
        if (left.isEmpty() || right.isEmpty()) return null
        return left to right
    }

    /**
     * For a line starting with `CONFIRMED`, returns the player text that follows the
     * timezone token, if it starts with a shirt number.
     */
    private fun splitConfirmedLineTrailingPlayer(line: String): String? {
        // Example: "CONFIRMED 15:00 GMT 14 A Player" gives "14 A Player". Without a listed
        // timezone token, or with nothing after it, the result is null.
        val tokens = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.firstOrNull()?.uppercase() != "CONFIRMED") return null

        val tzIndex = tokens.indexOfFirst {
            it.uppercase() in setOf("GMT", "IST", "UTC", "BST")
        }
        if (tzIndex < 0 || tzIndex + 1 >= tokens.size) return null

        val rest = tokens.drop(tzIndex + 1).joinToString(" ")
        // Whitespace is already collapsed by the join, so this reads only the first token after
        // the timezone.
        val number = Regex("\\s+").split(rest).firstOrNull()?.toIntOrNull()
        if (number == null || number !in 1..99) return null
        return rest
    }

    private fun parseInlineTeamSeparator(line: String): Pair<String, String>? {
        // The lazy first group splits at the first " - ", so "A - B - C" gives ("A", "B - C").
        // Requiring letters on both sides rejects score or number pairs.
        val m = Regex("^(.+?)\\s+-\\s+(.+)$").matchEntire(line.trim()) ?: return null
        val home = m.groupValues[1].trim()
        val away = m.groupValues[2].trim()
        if (home.isEmpty() || away.isEmpty()) return null
        if (home.contains("Page:", ignoreCase = true) || away.contains("Page:", ignoreCase = true)) return null
        if (!home.any { it.isLetter() } || !away.any { it.isLetter() }) return null
        return home to away
    }

    /**
     * Splits a row into two players at the second shirt number, also when it follows a
     * GK/CP/T marker.
     */
    private fun splitTwoColumnPlayerRow(line: String): Pair<String, String>? {
        // A wide-space split is returned as is, without checking that either column starts with a
        // shirt number.
        splitTwoColumnsByWideSpace(line)?.let { return it }

        val normalized = TeamlinePlayerNameFormatter.normalizeStuckShirtNumber(line)
        val parts = normalized.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Two players need at least two numbers and two name tokens, so shorter rows never split.
        if (parts.size < 4) return null
        // The row must start with a shirt number.
        if (parts[0].toIntOrNull()?.let { it in 1..99 } != true) return null

        // A second number counts as the next shirt only after a letter token. For example "7 A
        // Player 9 B Player" splits at 9, but in "7 10 A Player" the 10 does not split the row.
        // The first such number decides the result: if either half fails isPlayerLine, null is
        // returned.
        var sawGivenName = false
        for (i in 1 until parts.size) {
            val token = parts[i]
            val siblingNumber = token.toIntOrNull()
            if (siblingNumber != null && siblingNumber in 1..99 && sawGivenName) {
                val left = parts.subList(0, i).joinToString(" ")
                val right = parts.subList(i, parts.size).joinToString(" ")
                return if (isPlayerLine(left) && isPlayerLine(right)) {
                    left to right
                } else {
                    null
                }
            }
            // A GK, CP or T marker followed by a number splits after the marker, which stays with
            // the left player, as in "1 A Keeper GK 12 B Keeper". Markers never set sawGivenName.
            if (token.uppercase() in setOf("GK", "CP", "T")) {
                if (i + 1 < parts.size && parts[i + 1].toIntOrNull() in 1..99) {
                    val left = parts.subList(0, i + 1).joinToString(" ")
                    val right = parts.subList(i + 1, parts.size).joinToString(" ")
                    if (isPlayerLine(left) && isPlayerLine(right)) return left to right
                }
                continue
            }
            if (token.any { it.isLetter() }) sawGivenName = true
        }
        return null
    }

    /**
     * Joined "teammanager:" labels are spaced out and assistant labels are skipped. A line that
     * begins with the label fills home and also tries the rest of that line for away. For example
     * "Team Manager: A B   Team Manager: C D" gives ("A B", "C D").
     */
    private fun extractManagersFromComet(lines: List<String>): Pair<String?, String?> {
        val teamManagerRegex = Regex("(?i)teammanager:")
        var home: String? = null
        var away: String? = null

        for (rawLine in lines) {
            val line = teamManagerRegex.replace(rawLine, "Team Manager:")
            val lower = line.lowercase()
            val tmIdx = lower.indexOf("team manager:")
            if (tmIdx < 0 || (tmIdx > 0 && lower.substring(0, tmIdx).endsWith("assistant "))) continue
            val name = extractManagerNameLoose(line) ?: continue
            // A line starting with the label is the left (home) column. A label found later in the
            // line, on that line or another, is the right (away) column. The first name found for
            // each side is kept.
            if (lower.trimStart().startsWith("team manager:")) {
                if (home == null) home = name
                if (away == null) away = extractManagerNameLoose(line.substring(tmIdx + "team manager:".length))
            } else if (away == null) {
                away = name
            }
        }

        // If only home was found, every line's first manager name is collected in order and the
        // first two replace both sides. With fewer than two names, away stays null.
        if (home != null && away == null) {
            val all = mutableListOf<String>()
            for (rawLine in lines) {
                val fromLine = extractManagerNameLoose(rawLine) ?: continue
                all.add(fromLine)
            }
            if (all.size >= 2) {
                home = all[0]
                away = all[1]
            }
        }

        return home to away
    }

    /**
     * Finds the first "team manager:" label not preceded by "assistant " and returns the text
     * after it, cut at the next staff label, or null if nothing remains.
     */
    private fun extractManagerNameLoose(line: String): String? {
        var normalized = line.replace(Regex("(?i)teammanager:"), "Team Manager:")
        normalized = normalized.replace(Regex("(?i)assistant team manager:"), "Assistant team manager:")
        val lower = normalized.lowercase()
        var searchFrom = 0
        var tmIdx: Int
        while (true) {
            tmIdx = lower.indexOf("team manager:", searchFrom)
            if (tmIdx < 0) return null
            if (!lower.substring(0, tmIdx).endsWith("assistant ")) break
            searchFrom = tmIdx + "team manager:".length
        }
        val colon = tmIdx + "team manager:".length
        val afterColon = normalized.substring(colon).trim()
        // Matches whitespace and then a staff label ending in a colon, so a second column's label
        // ends the first name.
        val stopRegex = Regex(
            "\\s+(?:Assistant\\s+)?(?:Team\\s+)?(?:Manager|Coach|Head Coach|Chartered Physiotherapist|Goalkeeping Coach|Performance Coach|Other)\\s*:",
            RegexOption.IGNORE_CASE,
        )
        val stopMatch = stopRegex.find(afterColon)
        return (if (stopMatch != null) afterColon.substring(0, stopMatch.range.first) else afterColon)
            .trim()
            .ifEmpty { null }
    }
}
