/*
 * Plays a video page with an ExoPlayer built for each asset URI and drawn into a SurfaceView.
 * Playback starts and pauses with isActive, so only the current pager page plays, and taps reach
 * onTap through a transparent layer over the video.
 */
package net.norvezo.photos.ui.viewer

import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import net.norvezo.photos.core.media.MediaAsset

/** Plays [asset] while its page is the current one; the player is released with the page. */
@Composable
fun VideoPage(asset: MediaAsset, isActive: Boolean, onTap: () -> Unit) {
    val context = LocalContext.current
    // The player is keyed on asset.uri, so a new URI builds and prepares a new player; prepare
    // starts loading before playback is requested.
    val player = remember(asset.uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(asset.uri))
            prepare()
        }
    }
    // Keyed on player, so the effect is disposed and started again when a new player replaces the
    // old one.
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    // playWhenReady follows isActive, so a page that is swiped away pauses and can resume later
    // without another prepare.
    LaunchedEffect(player, isActive) { player.playWhenReady = isActive }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The factory runs once for each view it creates and attaches the player's output to the
        // new surface.
        AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        // The surface view takes no taps, so a layer above it catches them.
        Box(Modifier.matchParentSize().pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) })
    }
}
