/*
 * Holds one shared slide-rendering lambda, run inside an AnimatedContentScope, that matches a
 * PlaylistItem's type string exactly against four known types and sends any other value to
 * UnknownSlide.
 */
package io.cyvadex.beam.ui.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import io.cyvadex.beam.data.api.PlaylistItem

object ComposableSingletons {
    // Picks the slide composable matching the item's type.
    internal val slideContent: @Composable AnimatedContentScope.(PlaylistItem) -> Unit = { current ->
        when (current.type) {
            "image" -> ImageSlide(current)
            "text" -> TextSlide(current)
            "video" -> VideoSlide(current)
            "qr" -> QrSlide(current)
            else -> UnknownSlide(current.type)
        }
    }
}
