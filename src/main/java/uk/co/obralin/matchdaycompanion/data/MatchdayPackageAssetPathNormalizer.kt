package uk.co.obralin.matchdaycompanion.data

/**
 * Install path for one zip entry. Two-segment entries under a kit folder with a matching
 * extension are placed in that kit's `events` folder; anything else keeps its normalized path.
 */
object MatchdayPackageAssetPathNormalizer {
    fun canonicalInstallPath(zipRelativePath: String): String {
        val normalized = zipRelativePath.replace('\\', '/').trim('/')
        val segments = normalized.split('/').filter { it.isNotEmpty() }
        if (segments.size != 2) {
            return normalized
        }
        val kit = segments[0]
        val baseName = segments[1]
        if (kit !in setOf(MatchdayKit.HOME.folderName, MatchdayKit.AWAY.folderName)) {
            return normalized
        }
        if (!baseName.substringAfterLast('.', "").equals("mp4", ignoreCase = true)) {
            return normalized
        }
        return "$kit/events/$baseName"
    }
}
