package io.cyvadex.beam.ui.player

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.cyvadex.beam.R
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.data.api.PlaylistItem
import io.cyvadex.beam.ui.currentRotationDegrees
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Minimum slide duration (seconds). Positive durations below this are clamped up.
private const val MIN_SLIDE_SECONDS = 3

// Maximum slide duration (seconds). Larger durations are clamped down; videos
// without a duration also wait this long before the rotation advances.
private const val MAX_SLIDE_SECONDS = 300

// Default duration (seconds) for non-video slides with missing / zero duration_seconds.
private const val DEFAULT_SLIDE_SECONDS = 8

/**
 * Full-screen player.
 *
 * Renders the slide that matches currentSlideIndex.
 *
 * Slide rotation lives in a LaunchedEffect keyed on the slide count + index so a
 * fresh advance cancels any pending delay from the previous slide.
 */
@Composable
fun PlayerScreen(prefs: BeamPrefs) {
    val slides = BeamState.currentSlides
    val index = BeamState.currentSlideIndex

    // Slide advancement -- restarts whenever the slide count or index changes.
    LaunchedEffect(slides.size, index.value) {
        if (slides.isEmpty()) return@LaunchedEffect
        // Clamps negative or stale indexes, such as after the list shrank, to a valid slide.
        val safeIdx = index.value.coerceIn(0, slides.lastIndex)
        val current = slides[safeIdx]
        // Set before the delay so the id matches the slide on screen for its whole duration.
        BeamState.currentSlideId.value = current.id
        // VIDEO slides whose duration_seconds is 0/missing play to their natural
        // end. We still need a fallback delay so that if ExoPlayer never fires
        // STATE_ENDED we don't park the loop forever. The video's own
        // onPlaybackStateChanged listener may advance the index sooner, which
        // will cancel this effect.
        val effectiveDurationSeconds = when {
            // Zero and negative durations fall through to the video or default branches.
            current.duration_seconds > 0 -> current.duration_seconds
            current.type == "video" -> MAX_SLIDE_SECONDS
            // Non-video slide with missing duration: apply the default so we still rotate.
            else -> DEFAULT_SLIDE_SECONDS
        }
        // A positive duration of 1 is clamped to 3s, giving 3000ms. A video with no duration waits
        // 300s, or 300_000ms.
        val delayMs = (
            effectiveDurationSeconds.coerceIn(MIN_SLIDE_SECONDS, MAX_SLIDE_SECONDS)
        ) * 1000L
        delay(delayMs)
        // Advances from the clamped index, so a stale out-of-range index still continues in order.
        // The last slide wraps to 0.
        BeamState.currentSlideIndex.value = (safeIdx + 1) % slides.size
    }

    // Record (once) the time since device boot at which the first playlist
    // slide became available.
    LaunchedEffect(slides.isNotEmpty()) {
        // Keyed on whether slides exist, so this runs again when the first manifest fills the
        // empty list.
        if (prefs.bootToFirstSlideMs == null && slides.isNotEmpty()) {
            val sinceBootMs = SystemClock.elapsedRealtime()
            // sanity guard: only record if it's within the first 10 minutes of boot.
            if (sinceBootMs in 1L..600_000L) {
                // The range check above caps the value at 600_000ms, so toInt cannot overflow.
                prefs.bootToFirstSlideMs = sinceBootMs.toInt()
            }
        }
    }

    if (slides.isEmpty()) {
        FallbackBlackScreen()
        return
    }

    // Clamped the same way as the timer effect so the rendered slide is the one being timed.
    val safeIdx = index.value.coerceIn(0, slides.lastIndex)
    val current = slides[safeIdx]

    // Switching slides runs the transition; a video on either side gets the shorter 200ms fade.
    AnimatedContent(
        targetState = current,
        transitionSpec = {
            // 200ms fade when a video is involved on either side, crossfade 600ms otherwise.
            val durationMs = if (targetState.type == "video" || initialState.type == "video") 200 else 600
            fadeIn(animationSpec = tween(durationMs)) togetherWith fadeOut(animationSpec = tween(durationMs))
        },
        label = "beam-slide",
    ) { slide ->
        when (slide.type) {
            "image" -> ImageSlide(slide)
            "text" -> TextSlide(slide)
            "video" -> VideoSlide(slide)
            "qr" -> QrSlide(slide)
            else -> UnknownSlide(slide.type)
        }
    }
}

// ---- TV-SAFE 5% INSET WRAPPER ---------------------------------------------

/**
 * Composable that wraps any slide body in a TV-safe inset Box.
 *
 * Uses BoxWithConstraints so padding is computed from actual viewport dims
 * rather than a design-time constant. 5% of width horizontally, 5% of height
 * vertically.
 *
 * The background colour is drawn on the outer box so it bleeds to the screen
 * edge (covering the inset band with slide background).
 */
@Composable
private fun TvSafeBox(
    modifier: Modifier = Modifier,
    background: Color = Color.Black,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier.fillMaxSize().background(background)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = maxWidth * 0.05f,
                        vertical = maxHeight * 0.05f,
                    ),
            ) {
                content()
            }
        }
    }
}

// ---- SLIDE COMPOSABLES -----------------------------------------------------

/**
 * IMAGE slide: fill the screen with the highest available resolution
 * (2160p, then 1080p, then 720p), center-cropped on black. Shows a short
 * notice if no asset URL is present.
 */
@Composable
internal fun ImageSlide(slide: PlaylistItem) {
    // The highest resolution present wins: 2160p, then 1080p, then 720p.
    val url = slide.asset_url_2160p ?: slide.asset_url_1080p ?: slide.asset_url_720p
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = "Missing image asset",
                color = Color.White.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * TEXT slide: render body with overflow-safe sizing so body text must fit
 * inside the padded box -- both horizontally and vertically. If body is too
 * large at the requested font_size, the composable searches for the largest
 * size that still fits.
 *
 * The block is inset by 72dp on every side; the padding is on the outer Box
 * so the background colour still bleeds to the edge.
 *
 * `text_config`: { bg|background: hex, color: hex, font_size|size: number|sm|md|lg|xl, align: left|center|right }
 */
@Composable
internal fun TextSlide(slide: PlaylistItem) {
    val cfg = slide.text_config ?: emptyMap()
    // bg takes precedence over background. Missing or unparseable colours use the fallback.
    val bg = parseColor(cfg["bg"] ?: cfg["background"], Color(0xFF1E2A33))
    val fg = parseColor(cfg["color"], Color.White)
    // Alignment is case-insensitive, and any value other than left or right centres the text.
    val align = when ((cfg["align"] as? String)?.lowercase()) {
        "left" -> TextAlign.Start
        "right" -> TextAlign.End
        else -> TextAlign.Center
    }
    // Accepts a number, a preset name in any case, or a numeric string, so "72" becomes 72f.
    // Anything else gets 96sp.
    val requestedFontSize = when (val fs = cfg["font_size"] ?: cfg["size"]) {
        is Number -> fs.toFloat()
        is String -> when (fs.trim().lowercase()) {
            "sm" -> 56f; "md" -> 80f; "lg" -> 108f; "xl" -> 144f; else -> fs.toFloatOrNull() ?: 96f
        }
        else -> 96f
    }
    val body = slide.text_body ?: ""

    // Inset the entire text block by 72dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(72.dp),
    ) {
        // BoxWithConstraints gives us the available size so we can measure
        // text at candidate font sizes and never let body fall off-screen.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            val measurer = rememberTextMeasurer()
            // Converted to pixels because the text measurer's constraints and result sizes are in
            // px.
            val maxW = with(density) { maxWidth.toPx() }.toInt()
            val maxH = with(density) { maxHeight.toPx() }.toInt()

            // Find the largest body font size (in sp) up to the requested size
            // that actually fits, by binary search between 16sp and the
            // configured size over 16 iterations. lineHeight is 1.15 * fontSize
            // so wrapped bodies don't overflow the vertical budget.
            val fittedFontSize = remember(body, maxW, maxH, requestedFontSize, align) {
                // A blank body or a zero-size box has nothing to measure, so the requested size is
                // kept.
                if (body.isBlank() || maxW <= 0 || maxH <= 0) {
                    requestedFontSize
                } else {
                    var lo = 16f
                    var hi = requestedFontSize
                    // best starts at 16sp, so if no candidate fits the text is drawn at 16sp and
                    // may overflow. Sixteen halvings shrink the range finely, e.g. 16..96sp
                    // narrows to about 0.001sp.
                    var best = lo
                    for (iteration in 0 until 16) {
                        val mid = (lo + hi) / 2f
                        val result = measurer.measure(
                            text = AnnotatedString(body),
                            style = TextStyle(
                                fontSize = mid.sp,
                                lineHeight = (mid * 1.15f).sp,
                                textAlign = align,
                            ),
                            overflow = TextOverflow.Visible,
                            softWrap = true,
                            constraints = Constraints(maxWidth = maxW),
                        )
                        // Constraints only bound the width, so measured height is unbounded and
                        // can exceed maxH without setting didOverflowHeight. The explicit height
                        // check is what enforces the vertical budget.
                        if (result.size.height <= maxH && !result.didOverflowWidth && !result.didOverflowHeight) {
                            best = mid
                            lo = mid
                        } else {
                            hi = mid
                        }
                    }
                    best
                }
            }

            // Maps text alignment to the column's horizontal alignment so the block and its lines
            // agree.
            val hAlign = when (align) {
                TextAlign.Start -> Alignment.Start
                TextAlign.End -> Alignment.End
                else -> Alignment.CenterHorizontally
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = hAlign,
            ) {
                // Uses the same 1.15 line-height factor as the measurement so the fitted size
                // still fits when drawn.
                Text(
                    text = body,
                    color = fg,
                    fontSize = fittedFontSize.sp,
                    lineHeight = (fittedFontSize * 1.15f).sp,
                    textAlign = align,
                    overflow = TextOverflow.Visible,
                    softWrap = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * VIDEO slide: a Media3 ExoPlayer remembered per asset URL and released on
 * disposal. We render with no controls so the screen stays unpolluted.
 *
 * Non-looping VIDEO slides with duration_seconds=0 play to their natural
 * end-of-file: the player's STATE_ENDED event advances the slide via
 * onPlaybackStateChanged. The 300s LaunchedEffect timer in PlayerScreen acts
 * as a safety valve if STATE_ENDED never arrives.
 *
 * Decoded frames are scaled via PlayerView resizeMode = RESIZE_MODE_ZOOM,
 * which crops rather than letterboxes on aspect-ratio mismatch.
 *
 * `video_config`: { muted: bool, autoplay: bool, loop: bool } (all default true)
 *
 * loop:true  -> REPEAT_MODE_ONE (clip loops until the slide duration elapses)
 * loop:false -> REPEAT_MODE_OFF + listen for STATE_ENDED to advance early
 */
@Composable
internal fun VideoSlide(slide: PlaylistItem) {
    val url = slide.asset_url_2160p ?: slide.asset_url_1080p ?: slide.asset_url_720p
    val cfg = slide.video_config ?: emptyMap()
    // Muted, loop and autoplay all default to true when missing or not a Boolean.
    val muted = (cfg["muted"] as? Boolean) ?: true
    val loop = (cfg["loop"] as? Boolean) ?: true
    // ExoPlayer repeatMode constants: 0 = OFF, 1 = ONE (loop clip)
    // For non-looping clips we use OFF so the player doesn't restart, and
    // onPlaybackStateChanged(STATE_ENDED) handles the advance below.
    val exoRepeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    val autoplay = (cfg["autoplay"] as? Boolean) ?: true
    val context = LocalContext.current

    if (url == null) {
        VideoPlaceholder("Missing video asset")
        return
    }

    val failed = remember { mutableStateOf(false) }
    // Reconstruct the player whenever the URL changes. release() is called on
    // disposal so we don't leak native codec resources between slides.
    val player = remember(url) {
        // A builder failure marks the slide failed and yields no player, which shows the
        // placeholder below.
        try {
            // The listener closes over slide, loop and the other config values as they were when
            // this player was built. They are read again only when url changes, because that is
            // the only remember key.
            ExoPlayer.Builder(context).build().apply {
                val mediaItem = MediaItem.fromUri(url)
                setMediaItem(mediaItem)
                repeatMode = exoRepeatMode
                volume = if (muted) 0f else 1f
                playWhenReady = autoplay
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        failed.value = true
                    }

                    /**
                     * Video end-of-file advance.
                     *
                     * When a non-looping video without a configured duration
                     * reaches STATE_ENDED we bump currentSlideIndex immediately
                     * rather than waiting for the LaunchedEffect timer.
                     */
                    override fun onPlaybackStateChanged(state: Int) {
                        // Only non-looping slides with no configured duration advance here; slides
                        // with a duration are left to the PlayerScreen timer. The next index wraps
                        // from the shared state, e.g. index 4 of 5 becomes 0, and that index
                        // change restarts the timer effect, cancelling its 300s fallback.
                        if (!loop && state == Player.STATE_ENDED && slide.duration_seconds <= 0) {
                            val current = BeamState.currentSlideIndex.value
                            val size = BeamState.currentSlides.size
                            if (size > 0) {
                                BeamState.currentSlideIndex.value =
                                    (current + 1) % size
                                // A lone slide's index does not change, which restarts nothing, so
                                // its video plays again from the start.
                                if (size == 1) seekTo(0)
                            }
                        }
                    }
                })
                prepare()
            }
        } catch (e: Throwable) {
            failed.value = true
            null
        }
    }

    // Keyed on player, so a rebuilt player releases the old one. Leaving the slide releases the
    // current one.
    DisposableEffect(player) {
        VideoSlideDisposable(player)
    }

    if (failed.value || player == null) {
        VideoPlaceholder("Video unavailable")
        return
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // When the screen is mounted with any rotation we inflate a PlayerView
        // that renders into a TextureView; unrotated mounts use a plain PlayerView.
        val rot = currentRotationDegrees()
        val needsTexture = rot != 0

        // The AndroidView factory runs once per view, so keying on needsTexture forces a new
        // PlayerView whenever rotation switches between zero and non-zero.
        key(needsTexture) {
            AndroidView(
                factory = { ctx ->
                    val view: PlayerView = if (needsTexture) {
                        val inflater = LayoutInflater.from(ctx)
                        // Inflating with a null root drops the layout's root params, which is why
                        // MATCH_PARENT params are set explicitly below.
                        inflater.inflate(R.layout.beam_player_texture, null) as PlayerView
                    } else {
                        PlayerView(ctx)
                    }
                    view.player = player
                    view.useController = false
                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    view.setKeepContentOnPlayerReset(true)
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    view
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun VideoPlaceholder(text: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF2A2A2A)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/**
 * QR slide, generated locally via ZXing -- no network fetch per render.
 *
 * `qr_config`: { fg: hex, bg: hex, title: string, subtitle: string }
 *
 * Overflow handling:
 *   - Content is inset by 5% of the viewport on each side.
 *   - QR code size = min(available height * 0.55, available width * 0.75) so
 *     it never exceeds the viewport in either dimension.
 *   - Title is 64sp bold, at most 2 lines; subtitle is 34sp, at most 3 lines;
 *     both fall back to ellipsis.
 *   - ZXing encode errors (e.g. malformed qr_url) are caught silently and
 *     show the "QR unavailable" placeholder -- no crash.
 */
@Composable
internal fun QrSlide(slide: PlaylistItem) {
    val cfg = slide.qr_config ?: emptyMap()
    val title = cfg["title"] as? String ?: ""
    val subtitle = cfg["subtitle"] as? String ?: ""
    val bg = parseColor(cfg["bg"], Color.White)
    val fg = parseColor(cfg["fg"], Color(0xFF1E2A33))
    val url = slide.qr_url

    Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
        // BoxWithConstraints gives us vw / vh for the QR sizing.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Inset content by 5% on each side.
            val safeHorizontalPadding = maxWidth * 0.05f
            val safeVerticalPadding = maxHeight * 0.05f
            // For a 960x540dp viewport, the padding is 48dp and 27dp, leaving 864 x 486dp. qrSize
            // is then min(267.3, 648) = 267.3dp, which is about 535px at density 2 and inside the
            // 256..1024 bitmap range.
            val availableHeight = maxHeight - (safeVerticalPadding * 2)
            val availableWidth = maxWidth - (safeHorizontalPadding * 2)

            // QR sized off availableHeight/Width so it stays in the safe band.
            val qrSize = minOf(availableHeight * 0.55f, availableWidth * 0.75f)

            // The QR bitmap is encoded at the on-screen size in pixels,
            // floored at 256 and capped at 1024.
            val targetBitmapPx = with(LocalDensity.current) { qrSize.roundToPx() }
                .coerceAtLeast(256)
                .coerceAtMost(1024)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = safeHorizontalPadding,
                        vertical = safeVerticalPadding,
                    ),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (title.isNotBlank()) {
                    Text(
                        text = title,
                        color = fg,
                        fontSize = 64.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 72.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (url.isNullOrBlank()) {
                    QrPlaceholder(qrSize)
                } else {
                    // Encoded in the background; the placeholder shows until it's ready.
                    var qrBitmap by remember(url, targetBitmapPx) {
                        // Keyed on url and size, so either change resets the bitmap to null and
                        // the placeholder shows until the new encode finishes. A null result from
                        // encoding leaves the placeholder in place.
                        mutableStateOf<Bitmap?>(null)
                    }
                    // The encode runs on Dispatchers.Default to keep the pixel loop off the main
                    // thread.
                    LaunchedEffect(url, targetBitmapPx) {
                        qrBitmap = withContext(Dispatchers.Default) {
                            encodeQrToBitmap(url, targetBitmapPx)
                        }
                    }
                    // The !! below is needed because a delegated property can't be smart-cast
                    // after the null check.
                    if (qrBitmap != null) {
                        Box(
                            modifier = Modifier
                                .size(qrSize)
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Drawn at 92% inside a white box, so the code always sits on white
                            // with a 4% border whatever bg is.
                            Image(
                                bitmap = qrBitmap!!.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.size(qrSize * 0.92f),
                            )
                        }
                    } else {
                        QrPlaceholder(qrSize)
                    }
                }
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = fg.copy(alpha = 0.85f),
                        fontSize = 34.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 42.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun QrPlaceholder(size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(Color(0xFFEEEEEE)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "QR unavailable",
            color = Color.Black.copy(alpha = 0.5f),
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/**
 * Encode a URL into an Android Bitmap via ZXing's QRCodeWriter.
 *
 * Returns null on any encode failure (caller renders a placeholder).
 * Pixels are written one by one so the code is not anti-aliased.
 */
internal fun encodeQrToBitmap(contents: String, size: Int): Bitmap? {
    return try {
        val writer = QRCodeWriter()
        // MARGIN is in modules, so each side gets two modules of white quiet zone. Level M is the
        // QR standard's roughly 15% recovery level.
        val hints = hashMapOf<EncodeHintType, Any>(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        )
        val bitMatrix: BitMatrix = writer.encode(
            contents,
            BarcodeFormat.QR_CODE,
            size,
            size,
            hints,
        )
        // Uses the matrix's own dimensions rather than size, because the writer can return a
        // larger matrix when the code needs more modules than requested.
        val w = bitMatrix.width
        val h = bitMatrix.height
        // Build the bitmap pixel-by-pixel from the matrix.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            // Pixels are row-major, so (x, y) sits at y * w + x, which matches the stride w passed
            // to setPixels.
            val row = y * w
            for (x in 0 until w) {
                pixels[row + x] = if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            }
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    } catch (e: Throwable) {
        null
    }
}

@Composable
internal fun UnknownSlide(rawType: String) {
    // Shown for slide types this player doesn't render.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Unsupported slide type: $rawType",
            color = Color.White.copy(alpha = 0.4f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Shown while there are no slides: pure black with two low-alpha text lines
 * in the center.
 *
 * The text drifts slowly (a few dp over minutes) and its alpha breathes, to
 * discourage burn-in on long runs. We use an infiniteRepeatable with reverse
 * so the drift is symmetric.
 */
@Composable
private fun FallbackBlackScreen() {
    val infinite = rememberInfiniteTransition(label = "burn-in-safe")
    // Drifts ±6dp over 120s each way and ±4dp over 90s. The full cycles of 240s and 180s line up
    // only every 720s, so the path repeats slowly.
    val driftX by infinite.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 120_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shift-x",
    )
    val driftY by infinite.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 90_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shift-y",
    )
    // Alpha moves between 0.35 and 0.55 over 60s each way.
    val alpha by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 60_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Centered, offset by the drift.
        Column(
            modifier = Modifier.offset(x = driftX.dp, y = driftY.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "Waiting for playlist\u2026",
                color = Color.White.copy(alpha = alpha),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(8.dp))
            // At 70% of the shared alpha, this line ranges from about 0.245 to 0.385.
            Text(
                text = "The back-office has not published slides for this store yet.",
                color = Color.White.copy(alpha = alpha * 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// ---- HELPERS ---------------------------------------------------------------

/** Parse a "#RRGGBB" or "#AARRGGBB" hex to a Compose Color; returns fallback on bad input. */
private fun parseColor(raw: Any?, fallback: Color): Color {
    val s = raw as? String ?: return fallback
    return try {
        val hex = s.trim().removePrefix("#")
        // Parsed as Long so eight-digit values above Int.MAX_VALUE don't throw. For example,
        // "#FF8800" becomes 0xFF8800, is ORed to 0xFFFF8800, and toInt keeps those 32 ARGB bits.
        // Non-hex input throws and yields the fallback.
        val parsed = java.lang.Long.parseLong(hex, 16)
        // Six digits carry no alpha, so it is forced opaque. Other lengths are used as parsed.
        val withAlpha = if (hex.length == 6) parsed or 0xFF000000L else parsed
        Color(withAlpha.toInt())
    } catch (e: Throwable) {
        fallback
    }
}
