package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

import java.io.IOException

/** Runtime alias resolver. Use [IDENTITY] when no override rules apply. */
fun interface PlayerNameOverrideResolver {
    @Throws(IOException::class)
    fun resolvedNamePreservingSuffixes(name: String): String

    companion object {
        /**
         * Returns each name unchanged.
         */
        val IDENTITY = PlayerNameOverrideResolver { it }
    }
}
