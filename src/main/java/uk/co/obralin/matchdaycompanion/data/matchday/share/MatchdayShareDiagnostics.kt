/*
 * Records and logs a debug snapshot of one share attempt. A caller first takes an id from
 * nextInvocationId, then passes both intents to snapshot, then hands the result and a plan
 * description to log. The invocation counter is shared across the whole process and is only reset
 * by resetForTests.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.content.Intent
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

object MatchdayShareDiagnostics {
    private const val logTag = "CRFCShareDiag"
    /**
     * Starts at 0 and is incremented before use, so the first id after a reset carries 1.
     */
    private val invocationCounter = AtomicLong(0)

    data class Snapshot(
        val invocationId: String,
        val sendIntentIdentity: Int,
        val chooserIntentIdentity: Int,
        val action: String?,
        val type: String?,
        val `package`: String?,
        val component: String?,
        val categories: Set<String>,
        val flags: Int,
        val extraKeys: List<String>,
        val clipDataItemCount: Int,
        val clipDataUri: String?,
        val hasStreamExtra: Boolean,
        val hasGrantReadUriPermission: Boolean,
        val rememberedTargetPresent: Boolean,
    )

    /**
     * The first call after a reset gives "share-1-" followed by the first eight characters of a
     * random UUID, which are hex digits.
     */
    fun nextInvocationId(): String =
        "share-${invocationCounter.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"

    fun snapshot(
        invocationId: String,
        sendIntent: Intent,
        chooserIntent: Intent,
        rememberedTargetPresent: Boolean = false,
    ): Snapshot {
        val clipData = sendIntent.clipData
        // Only the first clip item is inspected; the URI stays null when there is no clip data,
        // the clip data is empty, or that item has no URI.
        val clipUri = if (clipData != null && clipData.itemCount > 0) {
            clipData.getItemAt(0).uri?.toString()
        } else {
            null
        }
        return Snapshot(
            invocationId = invocationId,
            sendIntentIdentity = System.identityHashCode(sendIntent),
            chooserIntentIdentity = System.identityHashCode(chooserIntent),
            action = sendIntent.action,
            type = sendIntent.type,
            `package` = sendIntent.`package`,
            component = sendIntent.component?.flattenToString(),
            categories = sendIntent.categories.orEmpty(),
            flags = sendIntent.flags,
            extraKeys = sendIntent.extras?.keySet()?.sorted().orEmpty(),
            clipDataItemCount = clipData?.itemCount ?: 0,
            clipDataUri = clipUri,
            hasStreamExtra = intentHasStream(sendIntent),
            hasGrantReadUriPermission = (sendIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0,
            rememberedTargetPresent = rememberedTargetPresent,
        )
    }

    fun log(snapshot: Snapshot, resolvedPlan: String) {
        val message = buildString {
            appendLine("Share invocation ${snapshot.invocationId}")
            appendLine("sendIntent identity=${snapshot.sendIntentIdentity}")
            appendLine("chooserIntent identity=${snapshot.chooserIntentIdentity}")
            appendLine("action=${snapshot.action}")
            appendLine("type=${snapshot.type}")
            appendLine("package=${snapshot.`package`}")
            appendLine("component=${snapshot.component}")
            appendLine("categories=${snapshot.categories}")
            appendLine("flags=0x${Integer.toHexString(snapshot.flags)}")
            appendLine("extraKeys=${snapshot.extraKeys}")
            appendLine("clipDataItemCount=${snapshot.clipDataItemCount}")
            // Only whether a URI exists is logged, not the URI itself; a blank URI counts as
            // absent.
            appendLine("clipDataUriPresent=${!snapshot.clipDataUri.isNullOrBlank()}")
            appendLine("hasStreamExtra=${snapshot.hasStreamExtra}")
            appendLine("hasGrantReadUriPermission=${snapshot.hasGrantReadUriPermission}")
            appendLine("rememberedTargetPresent=${snapshot.rememberedTargetPresent}")
            append("launchPlan=$resolvedPlan")
        }
        // The last line uses append, so trimEnd only strips whitespace trailing the plan text.
        Log.d(logTag, message.trimEnd())
    }

    fun resetForTests() {
        invocationCounter.set(0)
    }

    private fun intentHasStream(intent: Intent): Boolean {
        // Reading extras can throw while unparcelling; any exception is reported as no stream.
        return try {
            intent.hasExtra(Intent.EXTRA_STREAM)
        } catch (_: Exception) {
            false
        }
    }
}
