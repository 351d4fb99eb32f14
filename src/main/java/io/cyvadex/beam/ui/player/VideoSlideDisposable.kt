/*
 * Frees a slide's ExoPlayer when its Compose effect is disposed; with a null player, disposal does
 * nothing.
 */
package io.cyvadex.beam.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoSlideDisposable(
    private val exoPlayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        exoPlayer?.release()
    }
}
