/*
 * Shows a muted, looping video preview for a matchday workflow step, or a text placeholder when
 * the video cannot be played. MatchdayWorkflowVideoSection trims and validates the content URI,
 * builds a reason message, and chooses between the placeholder and MatchdayLoopingVideoPreview.
 * The preview owns one ExoPlayer per content URI inside a DisposableEffect. It pauses and resumes
 * that player with the host lifecycle and hands it to an inflated PlayerView through the
 * activePlayer state. A playback error is stored in Compose state, so the next recomposition swaps
 * the player view for the same placeholder composable.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday.workflow

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import uk.co.obralin.matchdaycompanion.R
import uk.co.obralin.matchdaycompanion.data.MatchdayKit
import uk.co.obralin.matchdaycompanion.data.matchday.MatchdayPlaybackUriValidator
import uk.co.obralin.matchdaycompanion.ui.matchday.MatchdayColors

/**
 * The effect and both remembered states are keyed on contentUri, so a new URI tears down the old
 * player and builds a fresh one.
 */
@Composable
fun MatchdayLoopingVideoPreview(
    contentUri: String,
    actionId: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // activePlayer is state rather than a plain local so that the AndroidView update block runs
    // again once the effect assigns the player.
    var playbackError by remember(contentUri) { mutableStateOf<String?>(null) }
    var activePlayer by remember(contentUri) { mutableStateOf<ExoPlayer?>(null) }

    DisposableEffect(contentUri) {
        MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER CREATE", contentUri)
        // Cleared on every rerun of the effect, so an error from the previous URI does not hide
        // the new one.
        playbackError = null

        // Volume 0 mutes the preview, and REPEAT_MODE_ONE restarts the single media item when it
        // ends, which is what makes it loop.
        val exoPlayer = ExoPlayer.Builder(context).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
        }
        activePlayer = exoPlayer

        val listener = object : Player.Listener {
            // Only buffering and ready are logged; idle and ended fall through. The LOOPING marker
            // is written on each transition to ready, not on each loop.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER BUFFERING")
                    Player.STATE_READY -> {
                        MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER READY")
                        MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER LOOPING")
                    }
                }
            }

            // Setting playbackError recomposes this function into the placeholder branch; the
            // player is stopped but stays alive until the effect disposes it.
            override fun onPlayerError(error: PlaybackException) {
                MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER ERROR", error.message ?: "playback failed")
                playbackError = error.message ?: "Video playback failed."
                exoPlayer.playWhenReady = false
                exoPlayer.stop()
            }
        }

        // The listener is attached before prepare() so that state changes and errors from the
        // first preparation are observed.
        exoPlayer.addListener(listener)
        exoPlayer.setMediaItem(MediaItem.fromUri(contentUri))
        exoPlayer.prepare()
        // With playWhenReady set, playback starts by itself once buffering reaches the ready
        // state.
        exoPlayer.playWhenReady = true

        // Also fires for events that have already happened: androidx lifecycles replay the events
        // up to the current state to a newly added observer, so an already-resumed host gets
        // ON_RESUME at once.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Skips resuming after an error or after the media items were cleared, so a
                    // failed player is not restarted.
                    if (playbackError == null && exoPlayer.mediaItemCount > 0) {
                        exoPlayer.play()
                    }
                }
                Lifecycle.Event.ON_PAUSE -> exoPlayer.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // The observer and listener are detached first, so that no callback touches the player
        // after release(). Setting activePlayer to null then lets the update block unbind the
        // view.
        onDispose {
            MatchdayWorkflowPreviewDiagnostics.logMarker("PLAYER RELEASE")
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            exoPlayer.removeListener(listener)
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.release()
            activePlayer = null
        }
    }

    // Once an error is set, the player view leaves the composition, and its onRelease detaches the
    // player from the view.
    if (playbackError != null) {
        MatchdayWorkflowVideoUnavailablePlaceholder(
            message = "Video preview unavailable",
            reason = playbackError ?: "Video playback failed.",
            modifier = modifier,
        )
        return
    }

    MatchdayWorkflowPreviewDiagnostics.logMarker("VIDEO CONTAINER RENDERING", "player")
    // The view is 16:9 with 12dp rounded corners, the same as the placeholder, so a switch between
    // them keeps the layout size. Both onReset and onRelease drop the player from the view before
    // it is reused or discarded.
    AndroidView(
        factory = { viewContext ->
            (LayoutInflater.from(viewContext).inflate(R.layout.view_matchday_workflow_player, null) as PlayerView).apply {
                // Hides the transport controls, so the preview cannot be paused or scrubbed by
                // touch.
                useController = false
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .testTag("matchday_workflow_video_preview"),
        onReset = { view -> view.player = null },
        onRelease = { view -> view.player = null },
        update = { view ->
            if (view.player != activePlayer) {
                // Assigns the player only when it differs, so recompositions do not rebind the
                // same player to the view.
                view.player = activePlayer
            }
        },
    )
}

/**
 * The caller's modifier goes on the outer Box; neither child receives it.
 */
@Composable
fun MatchdayWorkflowVideoSection(
    contentUri: String?,
    errorMessage: String?,
    actionId: String,
    displayPath: String?,
    selectedKit: MatchdayKit,
    zipRelativePath: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Blank or whitespace-only URIs skip the validator. For example, "  " trims to "" and yields
    // null, which is treated as not playable.
    val validation = remember(contentUri, context) {
        val uri = contentUri?.trim().orEmpty()
        if (uri.isEmpty()) null else MatchdayPlaybackUriValidator.validate(context, uri)
    }
    // For example, "kits/home/intro.mp4" gives "intro.mp4". A null path or one ending in '/' gives
    // a blank name, which falls back to "video".
    val videoFileName = (zipRelativePath?.substringAfterLast('/') ?: "").ifBlank { "video" }
    val kitName = selectedKit.displayName
    // Precedence: the caller's errorMessage first, then a missing path, then the validator's own
    // message, then a generic kit-folder message. The result is null only when validation says the
    // URI is playable.
    val reason = errorMessage ?: when {
        validation == null -> {
            if (zipRelativePath.isNullOrBlank()) "Video path is not configured."
            else "$videoFileName could not be opened from the $kitName kit folder."
        }
        !validation.isPlayable() -> validation.errorMessage ?: "$videoFileName could not be opened from the $kitName kit folder."
        else -> null
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("matchday_workflow_video_section"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Any one of the three conditions is enough to show the placeholder; the preview is
        // composed only for a non-blank URI that validated as playable.
        if (contentUri.isNullOrBlank() || validation == null || !validation.isPlayable()) {
            MatchdayWorkflowVideoUnavailablePlaceholder(
                message = "Video preview unavailable",
                reason = reason ?: "Preview video is unavailable.",
            )
        } else {
            MatchdayLoopingVideoPreview(
                contentUri = contentUri,
                actionId = actionId,
            )
        }
    }
}

@Composable
fun MatchdayWorkflowVideoUnavailablePlaceholder(
    message: String,
    reason: String,
    modifier: Modifier = Modifier,
) {
    // The clip and the Surface shape are both 12dp rounded, matching the preview's 16:9 frame.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .testTag("matchday_workflow_video_error"),
        shape = RoundedCornerShape(12.dp),
        color = MatchdayColors.tileBackground,
        tonalElevation = 1.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MatchdayColors.tileBackground)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                // The reason is drawn in the theme's error color and carries its own test tag, so
                // tests can read the message apart from the title.
                Text(
                    text = reason,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("matchday_workflow_video_error_message"),
                )
            }
        }
    }
}
