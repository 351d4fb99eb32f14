/*
 * Encodes a URL as a QR bitmap and turns any thrown failure into null.
 */
package io.cyvadex.beam.ui.player

import android.graphics.Bitmap

internal fun encodeQrBitmapOrNull(
    url: String,
    cappedSizePx: Int,
): Bitmap? =
    runCatching { encodeQrToBitmap(url, cappedSizePx) }.getOrNull()
