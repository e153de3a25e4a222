/*
 * Lets a Compose disposable effect release an ExoPlayer when it leaves composition.
 */
package net.norvezo.photos.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
