/*
 * Rewrites the formattedName of every starter and substitute in a parsed teamline through a
 * PlayerNameOverrideResolver, returning a new document and logging diagnostics. apply returns
 * early for the shared IDENTITY instance. Otherwise mapTeam and mapPlayer copy each team and
 * player, leaving rawLine, shirtNumber, team names, manager and header lines as parsed. An
 * IOException from the resolver propagates out of apply.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline.pdf.parse

import android.util.Log
import java.io.IOException
import uk.co.obralin.matchdaycompanion.data.PlayerNameOverrideRepository

object PlayerNameOverrideApplicator {
    private const val LOG_TAG = "CRFCPlayerNameOverride"

    @Throws(IOException::class)
    fun apply(
        document: ParsedTeamlineDocument,
        resolver: PlayerNameOverrideResolver = PlayerNameOverrideResolver.IDENTITY,
    ): ParsedTeamlineDocument {
        // This is a reference check against the shared IDENTITY object. Any other resolver, even
        // one that returns names unchanged, takes the copying path below.
        if (resolver === PlayerNameOverrideResolver.IDENTITY) {
            Log.d(
                LOG_TAG,
                "applicatorApply identityResolver=true playerCount=${playerCount(document)} (no overrides applied)",
            )
            return document
        }

        // Revision and override count are logged only when the resolver is also a
        // PlayerNameOverrideRepository; otherwise both read "n/a".
        val repository = resolver as? PlayerNameOverrideRepository
        val revision = repository?.configurationRevision() ?: "n/a"
        val overrideCount = repository?.loadOverrides()?.size ?: "n/a"
        Log.d(
            LOG_TAG,
            "applicatorApply identityResolver=false resolverClass=${resolver::class.java.name} " +
                "revision=$revision overrideEntryCount=$overrideCount playerCount=${playerCount(document)}",
        )

        return document.copy(
            homeTeam = mapTeam(resolver, document.homeTeam),
            awayTeam = mapTeam(resolver, document.awayTeam),
        )
    }

    private fun mapTeam(resolver: PlayerNameOverrideResolver, team: ParsedTeam): ParsedTeam =
        team.copy(
            starters = team.starters.map { mapPlayer(resolver, it) },
            substitutes = team.substitutes.map { mapPlayer(resolver, it) },
        )

    private fun mapPlayer(resolver: PlayerNameOverrideResolver, player: ParsedPlayer): ParsedPlayer =
        player.copy(
            formattedName = resolver.resolvedNamePreservingSuffixes(player.formattedName),
        )

    /**
     * Counts both teams' starters and substitutes but not managers; the result is used only in the
     * log lines.
     */
    private fun playerCount(document: ParsedTeamlineDocument): Int =
        document.homeTeam.starters.size +
            document.homeTeam.substitutes.size +
            document.awayTeam.starters.size +
            document.awayTeam.substitutes.size
}
