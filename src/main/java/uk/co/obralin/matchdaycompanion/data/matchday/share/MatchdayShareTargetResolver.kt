/*
 * planLaunch asks the resolver for an explicit component for the SEND intent; if one is found, a
 * copy of that intent is aimed at it with a read grant; otherwise the system chooser intent is
 * used.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.ComponentName
import android.content.Intent

interface MatchdayShareTargetResolver {
    fun resolveExplicitXTarget(sendIntent: Intent): ComponentName?
}

fun MatchdayShareTargetResolver.planLaunch(
    sendIntent: Intent,
    chooserIntent: Intent
): MatchdayShareLaunchPlan {
    val target = resolveExplicitXTarget(sendIntent)
        ?: return MatchdayShareLaunchPlan.SystemChooser(chooserIntent)

    val explicit = Intent(sendIntent).apply {
        component = target
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return MatchdayShareLaunchPlan.ExplicitTarget(explicit, target)
}
