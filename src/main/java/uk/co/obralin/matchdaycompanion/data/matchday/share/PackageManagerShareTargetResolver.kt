/*
 * Resolves an explicit share target for a send intent; resolveExplicitXTarget returns null for any
 * intent, and the companion holds a fixed list of two package ids.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class PackageManagerShareTargetResolver(
    private val context: Context,
    private val packageManager: PackageManager = context.packageManager,
) : MatchdayShareTargetResolver {

    override fun resolveExplicitXTarget(sendIntent: Intent): ComponentName? =
        null

    companion object {
        val X_PACKAGE_IDS = listOf("com.twitter.android", "com.x.android")
    }
}
