/*
 * A launch is either an intent aimed straight at a component or a system chooser intent, and the
 * sealed type makes callers handle both.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.ComponentName
import android.content.Intent

sealed class MatchdayShareLaunchPlan {
    data class ExplicitTarget(
        val intent: Intent,
        val component: ComponentName,
    ) : MatchdayShareLaunchPlan()

    data class SystemChooser(
        val chooserIntent: Intent,
    ) : MatchdayShareLaunchPlan()
}
