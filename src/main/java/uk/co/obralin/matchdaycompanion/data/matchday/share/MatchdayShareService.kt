/*
 * Validates a matchday workflow session against its resolved presentation, then copies the
 * presentation's video into a per-transaction share cache. It exposes that copy through a
 * FileProvider content URI and builds an ACTION_SEND intent wrapped in a chooser whose callback
 * broadcasts back to this app. prepareAndBuildChooser repeats none of validateForShare's checks,
 * so a null result from validateForShare is what clears the way to prepare. launchPreparedShare
 * then takes the Ready result and starts either an explicit target or the chooser.
 * cleanupTransaction removes a transaction's cached copy.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.share

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import uk.co.obralin.matchdaycompanion.data.matchday.roster.MatchdayTeamlineFingerprint
import uk.co.obralin.matchdaycompanion.data.matchday.teamline.MatchTeamline
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayResolvedPresentation
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySharePayload
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdaySharePhase
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowLifecycle
import uk.co.obralin.matchdaycompanion.data.matchday.workflow.MatchdayWorkflowSession

/**
 * The resolver defaults to a PackageManager-backed implementation built from the same context; any
 * other MatchdayShareTargetResolver can be passed in its place.
 */
class MatchdayShareService(
    private val context: Context,
    private val targetResolver: MatchdayShareTargetResolver =
        PackageManagerShareTargetResolver(context)
) {

    /**
     * Computed from the package name on each read; if it does not match a declared FileProvider
     * authority, getUriForFile below throws and preparation fails.
     */
    private val authority: String get() = "${context.packageName}.fileprovider"

    /**
     * Returns null when sharing may proceed, otherwise a user-facing message for the first failed
     * check. Checks run in a fixed order, so a cancelled session reports cancellation even if the
     * match has also changed since.
     */
    fun validateForShare(
        session: MatchdayWorkflowSession,
        matchId: String,
        teamline: MatchTeamline,
        presentation: MatchdayResolvedPresentation
    ): String? {
        if (session.transaction.id != presentation.transactionId) {
            return "This update is no longer valid."
        }

        // Only EDITING and PREVIEWING continue to the later checks; every other lifecycle state
        // ends validation here.
        when (session.lifecycle) {
            MatchdayWorkflowLifecycle.CANCELLED -> return "This update was cancelled."
            MatchdayWorkflowLifecycle.COMPLETED -> return "This update was already shared."
            MatchdayWorkflowLifecycle.COMPLETING -> return "Sharing is already in progress."
            MatchdayWorkflowLifecycle.EDITING,
            MatchdayWorkflowLifecycle.PREVIEWING -> Unit
        }

        if (session.sharePhase == MatchdaySharePhase.PREPARING) {
            return "Preparing update…"
        }

        // Both the session's transaction and the presentation must belong to the matchId passed
        // in; a mismatch on either side is reported as a match change.
        if (session.transaction.matchId != matchId ||
            presentation.matchId != matchId
        ) {
            return "Active match changed. This update was cancelled."
        }

        if (session.transaction.actionId != presentation.actionId) {
            return "This update is no longer valid."
        }

        // The current teamline is fingerprinted again and compared with the fingerprint stored on
        // the transaction, so any teamline change since the transaction began invalidates it.
        val fingerprint = MatchdayTeamlineFingerprint.of(teamline)
        if (session.transaction.teamlineFingerprint != fingerprint) {
            return "Teamline changed. This update was cancelled."
        }

        if (presentation.text.isBlank()) {
            return "Update text could not be prepared."
        }

        // The display path, when known, is appended to the message to show which video failed.
        if (!presentation.hasShareableVideo) {
            val path = presentation.videoDisplayPath
            return if (path != null) {
                "Video could not be prepared for sharing ($path)."
            } else {
                "Video could not be prepared for sharing."
            }
        }

        return null
    }

    /**
     * Returns Failed with a message when copying or exposing the video fails; otherwise returns
     * Ready with the payload, both intents, the content URI and the invocation id from
     * buildFreshShareIntents.
     */
    fun prepareAndBuildChooser(
        session: MatchdayWorkflowSession,
        presentation: MatchdayResolvedPresentation,
        handoffRequestCode: Int
    ): PrepareResult {
        val sourceUri = Uri.parse(presentation.videoContentUri)
        // Example: a zip path "clips/goal.mp4" gives "goal.mp4"; a null path, or "clips/" whose
        // part after the last slash is blank, gives "<actionId>.mp4".
        val fileName = presentation.videoZipRelativePath
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() }
            ?: "${presentation.actionId}.mp4"

        // The copy is keyed by transactionId; on failure getOrElse returns Failed from the whole
        // method, with the error message or a default.
        val shareFile = MatchdayShareCache.prepareVideoCopy(
            context = context,
            transactionId = presentation.transactionId,
            sourceUri = sourceUri,
            preferredFileName = fileName
        ).getOrElse { error ->
            return PrepareResult.Failed(error.message ?: "Could not prepare share video.")
        }

        val contentUri = try {
            // The canonical file is used so its path can be matched against the FileProvider's
            // configured roots.
            FileProvider.getUriForFile(context, authority, shareFile.canonicalFile)
        } catch (e: Exception) {
            // Removes the copy just made, so a failed exposure leaves no cached file for this
            // transaction.
            MatchdayShareCache.cleanupTransaction(context, presentation.transactionId)
            return PrepareResult.Failed(e.message ?: "Could not expose share video.")
        }

        // A blank MIME type falls back to video/mp4, and the same value is used for the payload,
        // the SEND type and the ClipData description.
        val mime = presentation.mimeType.ifBlank { "video/mp4" }
        val payload = MatchdaySharePayload(
            transactionId = presentation.transactionId,
            matchId = presentation.matchId,
            actionId = presentation.actionId,
            text = presentation.text,
            videoFile = shareFile,
            sourceContentUri = presentation.videoContentUri,
            mimeType = mime
        )

        val fresh = buildFreshShareIntents(
            contentUri = contentUri,
            mimeType = mime,
            text = presentation.text,
            subject = presentation.actionTitle,
            transactionId = presentation.transactionId,
            handoffRequestCode = handoffRequestCode
        )
        return PrepareResult.Ready(
            payload = payload,
            chooserIntent = fresh.chooserIntent,
            sendIntent = fresh.sendIntent,
            contentUri = contentUri,
            invocationId = fresh.invocationId
        )
    }

    /**
     * Build a fresh SEND + chooser pair each call.
     */
    fun buildFreshShareIntents(
        contentUri: Uri,
        mimeType: String,
        text: String,
        subject: String,
        transactionId: String,
        handoffRequestCode: Int
    ): FreshShareIntents {
        // One new id per call links the logged snapshot, the handoff broadcast extras and the
        // returned FreshShareIntents.
        val invocationId = MatchdayShareDiagnostics.nextInvocationId()

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData carries the same URI as EXTRA_STREAM, which puts it where the read-grant
            // flag applies for the receiving app.
            clipData = ClipData(
                ClipDescription("Matchday video", arrayOf(mimeType)),
                ClipData.Item(contentUri)
            )
            // Clearing package, component and selector keeps the SEND intent implicit, so any
            // matching app can resolve it.
            `package` = null
            component = null
            selector = null
        }

        // FLAG_UPDATE_CURRENT replaces extras on a matching existing PendingIntent; the mutable
        // flag lets the chooser fill in the chosen component on the callback.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or mutablePendingIntentFlag()
        val handoffIntent = Intent(ACTION_SHARE_HANDOFF).apply {
            // Limited to this app's package so only its own receivers get the handoff broadcast.
            setPackage(context.packageName)
            putExtra(EXTRA_TRANSACTION_ID, transactionId)
            putExtra(EXTRA_SHARE_INVOCATION_ID, invocationId)
        }
        // Mixing the invocation id's hash into the request code keeps PendingIntents from separate
        // invocations distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier invocation's
        // extras.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            // Request code varies per invocation.
            handoffRequestCode xor invocationId.hashCode(),
            handoffIntent,
            pendingFlags
        )

        // After the user picks a target, the chooser sends through this IntentSender, broadcasting
        // the handoff with the transaction and invocation ids.
        val chooserIntent = Intent.createChooser(
            sendIntent,
            CHOOSER_TITLE,
            pendingIntent.intentSender
        ).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            `package` = null
            component = null
        }

        val snapshot = MatchdayShareDiagnostics.snapshot(
            invocationId = invocationId,
            sendIntent = sendIntent,
            chooserIntent = chooserIntent,
        )
        // Logged under the "pending-launch" label before anything is started.
        MatchdayShareDiagnostics.log(snapshot, "pending-launch")

        return FreshShareIntents(
            sendIntent = sendIntent,
            chooserIntent = chooserIntent,
            invocationId = invocationId
        )
    }

    /**
     * Returns the plan actually used: the explicit plan when its launch succeeds, otherwise a
     * SystemChooser wrapping the prepared chooser. FLAG_ACTIVITY_NEW_TASK is added to each launch
     * so startActivity works from a non-activity context.
     */
    fun launchPreparedShare(prepared: PrepareResult.Ready): MatchdayShareLaunchPlan {
        val plan = targetResolver.planLaunch(
            sendIntent = prepared.sendIntent,
            chooserIntent = prepared.chooserIntent
        )
        // Diagnostics label: the flattened component, or the chooser intent's identity hash.
        val target = when (plan) {
            is MatchdayShareLaunchPlan.ExplicitTarget -> "ExplicitTarget(${plan.component.flattenToString()})"
            is MatchdayShareLaunchPlan.SystemChooser -> "SystemChooser(identity=${System.identityHashCode(plan.chooserIntent)})"
        }
        MatchdayShareDiagnostics.log(
            MatchdayShareDiagnostics.snapshot(
                invocationId = prepared.invocationId,
                sendIntent = prepared.sendIntent,
                chooserIntent = prepared.chooserIntent,
            ),
            target
        )

        return when (plan) {
            is MatchdayShareLaunchPlan.ExplicitTarget -> {
                try {
                    // The explicit launch skips the chooser, so the read grant is given straight
                    // to the target package before starting it.
                    context.grantUriPermission(
                        plan.component.packageName,
                        prepared.contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    context.startActivity(plan.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    plan
                } catch (_: Exception) {
                    // Explicit launch failed — fall back to the system chooser.
                    context.startActivity(prepared.chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // Reports the chooser as the route actually taken.
                    MatchdayShareLaunchPlan.SystemChooser(prepared.chooserIntent)
                }
            }
            is MatchdayShareLaunchPlan.SystemChooser -> {
                context.startActivity(prepared.chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                plan
            }
        }
    }

    fun cleanupTransaction(transactionId: String) {
        MatchdayShareCache.cleanupTransaction(context, transactionId)
    }

    /**
     * Outcome of prepareAndBuildChooser; only Ready carries what launchPreparedShare needs.
     */
    sealed class PrepareResult {
        data class Ready(
            val payload: MatchdaySharePayload,
            val chooserIntent: Intent,
            val sendIntent: Intent,
            val contentUri: Uri,
            val invocationId: String = ""
        ) : PrepareResult()

        data class Failed(val message: String) : PrepareResult()
    }

    /**
     * Intents from one buildFreshShareIntents call; invocationId equals the value placed in the
     * handoff broadcast extras.
     */
    data class FreshShareIntents(
        val sendIntent: Intent,
        val chooserIntent: Intent,
        val invocationId: String
    )

    companion object {
        const val EXTRA_TRANSACTION_ID = "transactionId"
        const val EXTRA_SHARE_INVOCATION_ID = "shareInvocationId"
        const val ACTION_SHARE_HANDOFF = "uk.co.obralin.matchdaycompanion.action.MATCHDAY_SHARE_HANDOFF"
        const val CHOOSER_TITLE = "Share Matchday Update"
        /**
         * Same key as Intent.EXTRA_CHOSEN_COMPONENT, which the chooser adds to the callback intent
         * to name the picked target.
         */
        const val EXTRA_CHOSEN_COMPONENT = "android.intent.extra.CHOSEN_COMPONENT"

        private const val LOG_TAG = "CRFCShareService"

        fun logHandoff(transactionId: String, component: ComponentName?) {
            // A null component is written as "null" by the string template.
            Log.d(LOG_TAG, "Share handed off transaction=$transactionId component=$component")
        }

        fun mutablePendingIntentFlag(): Int {
            // FLAG_MUTABLE exists only from Android 12, where a mutability flag is required;
            // earlier levels get 0, which adds nothing.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        }
    }
}
