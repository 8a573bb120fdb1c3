/*
 * Turns an ImportSuccessResult into the lines shown to the user after an import, and into a
 * one-line log summary. userVisibleLines builds the heading, optional package info, the counts,
 * the imported fixture and any folder replacement notes. It puts blank lines between these
 * sections, and the label helpers supply each part's wording.
 */
package uk.co.obralin.matchdaycompanion.data

object ImportSuccessSummaryFormatter {
    const val SUCCESS_HEADING = "Package imported successfully"
    const val IMPORTED_PREFIX = "Imported: "

    fun importedFixtureLine(fixtureSummary: String): String = "$IMPORTED_PREFIX$fixtureSummary"

    fun userVisibleLines(result: ImportSuccessResult): List<String> {
        val lines = mutableListOf<String>()
        lines += SUCCESS_HEADING
        // This blank line separates the heading from the body.
        lines += ""

        result.packageInfo?.let {
            lines += it
            lines += ""
        }

        if (usesCategoryBreakdown(result)) {
            lines += categoryLines(result)
        } else {
            lines += fileCountLabel(result.totalInstalled)
        }

        // The fixture line needs both the processed flag and a non-null summary; either one alone
        // adds nothing.
        if (result.matchConfigurationProcessed) {
            result.loadedMatchSummary?.let {
                // A separator is added only when the last line is not already blank, so two blank
                // lines never appear in a row.
                if (lines.lastOrNull()?.isNotEmpty() == true) lines += ""
                lines += importedFixtureLine(it)
            }
        }

        replacementSummaryLines(result).forEach {
            // Because each added line is non-empty, both folder notes get a blank before them,
            // giving "1 video folder replaced", "", "2 image folders replaced".
            if (lines.lastOrNull()?.isNotEmpty() == true) lines += ""
            lines += it
        }

        return lines
    }

    /**
     * Blank entries become empty lines between sections in the joined text.
     */
    fun userVisibleMessage(result: ImportSuccessResult): String = userVisibleLines(result).joinToString("\n")

    fun logcatSummary(result: ImportSuccessResult): String =
        "Import complete: total=${result.totalInstalled}, videos=${result.videoCount}, images=${result.imageCount}, config=${result.configurationCount}"

    fun categoryLines(result: ImportSuccessResult): List<String> {
        val lines = mutableListOf<String>()
        // Categories with a zero count are left out; the count picks the noun, as in "1 video
        // installed" or "3 videos installed".
        if (result.videoCount > 0) lines += countLabel(result.videoCount, "video", "videos")
        if (result.imageCount > 0) lines += countLabel(result.imageCount, "image", "images")
        if (result.configurationCount > 0) lines += countLabel(result.configurationCount, "configuration file", "configuration files")
        if (result.otherCount > 0) lines += countLabel(result.otherCount, "file", "files")
        return lines
    }

    fun usesCategoryBreakdown(result: ImportSuccessResult): Boolean =
        result.videoCount > 0 || result.imageCount > 0 || result.configurationCount > 0 || result.otherCount > 0

    fun replacementSummaryLines(result: ImportSuccessResult): List<String> {
        val lines = mutableListOf<String>()
        if (result.videoDirectoriesReplaced > 0) {
            lines += folderReplacementLabel(result.videoDirectoriesReplaced, "video")
        }
        if (result.imageDirectoriesReplaced > 0) {
            lines += folderReplacementLabel(result.imageDirectoriesReplaced, "image")
        }
        return lines
    }

    private fun folderReplacementLabel(count: Int, kind: String): String {
        // Only a count of exactly 1 takes the singular, so 1 gives "image folder" and 2 gives
        // "image folders".
        val noun = if (count == 1) "$kind folder" else "$kind folders"
        return "$count $noun replaced"
    }

    private fun fileCountLabel(count: Int): String = countLabel(count, "file", "files")

    private fun countLabel(count: Int, singular: String, plural: String): String {
        val noun = if (count == 1) singular else plural
        return "$count $noun installed"
    }
}
