/*
 * Models each way teamline PDF parsing can fail as a subclass of one sealed exception. Every
 * subclass passes a fixed user-facing sentence up as the Exception message and stores its optional
 * detail as debugDetail, so callers can show one text and log the other. Because the class is
 * sealed, the compiler can check that a when over TeamlineParseError covers every subclass.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

/**
 * userMessage is both this property and the Exception message, so message returns the same text;
 * debugDetail is null unless a subclass passes one.
 */
sealed class TeamlineParseError(
    val userMessage: String,
    val debugDetail: String? = null,
) : Exception(userMessage) {

    /**
     * As a data class, equality and hashCode depend only on detail, since the user message is
     * fixed per subclass; every subclass below follows this pattern.
     */
    data class UnrecognisedFormat(val detail: String? = null) : TeamlineParseError(
        userMessage = "Unrecognised teamline PDF format.",
        debugDetail = detail,
    )

    data class RedesignedParseFailed(val detail: String? = null) : TeamlineParseError(
        userMessage = "Redesigned COMET format detected but could not be parsed.",
        debugDetail = detail,
    )

    data class LegacyParseFailed(val detail: String? = null) : TeamlineParseError(
        userMessage = "Legacy COMET format detected but could not be parsed.",
        debugDetail = detail,
    )

    data class RedesignedColumnStructureInvalid(val detail: String? = null) : TeamlineParseError(
        userMessage = "The two-column teamline layout could not be read.",
        debugDetail = detail,
    )

    data class MissingRequiredHeading(val detail: String? = null) : TeamlineParseError(
        userMessage = "Required teamline heading is missing.",
        debugDetail = detail,
    )

    data class TeamNamesNotFound(val detail: String? = null) : TeamlineParseError(
        userMessage = "Couldn’t find the home and away team names.",
        debugDetail = detail,
    )

    data class MissingLegacySeparator(val detail: String? = null) : TeamlineParseError(
        userMessage = "Couldn’t find the home/away team separator.",
        debugDetail = detail,
    )

    data class MissingAgeCategoryAnchor(val detail: String? = null) : TeamlineParseError(
        userMessage = "Couldn’t find the Age category section in this PDF.",
        debugDetail = detail,
    )

    /**
     * The expected count of 11 per side appears only in this message text; nothing in this class
     * checks it.
     */
    data class IncorrectStarterCount(val detail: String? = null) : TeamlineParseError(
        userMessage = "Starting lineup does not contain 11 players per side.",
        debugDetail = detail,
    )

    data class TooManySubstitutes(val detail: String? = null) : TeamlineParseError(
        userMessage = "Too many substitutes were found in this PDF.",
        debugDetail = detail,
    )

    data class InvalidPlayerRows(val detail: String? = null) : TeamlineParseError(
        userMessage = "Player rows in this PDF could not be parsed.",
        debugDetail = detail,
    )

    data class StaffMixedIntoPlayerRows(val detail: String? = null) : TeamlineParseError(
        userMessage = "Staff details appeared in the player sections.",
        debugDetail = detail,
    )

    /**
     * Like the others, detail defaults to null, which leaves debugDetail null when no cause text
     * is given.
     */
    data class UnexpectedFailure(val detail: String? = null) : TeamlineParseError(
        userMessage = "Teamline parsing failed unexpectedly.",
        debugDetail = detail,
    )
}
