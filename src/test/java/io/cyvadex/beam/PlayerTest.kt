/*
 * Robolectric tests for the playlist built from a manifest and for the player that turns its
 * slides, on a TV-sized screen with native graphics. They check sorting, how the current slide is
 * kept when the manifest changes, durations after clamping, and how each slide type renders. They
 * also cover video playback and release and a text slide's config. Timing is measured with
 * SystemClock while the looper is idled.
 */
package io.cyvadex.beam

import android.graphics.Color
import android.os.SystemClock
import androidx.media3.common.Player
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.data.api.PlaylistItem
import io.cyvadex.beam.data.api.PollResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 5 and 6: the playlist from the manifest, and the player that rotates it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    /**
     * A poll answer with the playlist id, version and manifest path, and every other field null.
     */
    private fun poll(version: Int, playlist: String = "pl-1") = PollResponse(playlist, version, "/m", null, null, null, null)

    @Test fun manifestIsSortedAndKeepsTheCurrentSlideWithinThePlaylist() {
        pairedPrefs(backend.url)
        val repo = BeamRepository.get(appContext)
        backend.answer("/api/beam/manifest/pl-1", manifestJson(1, item("c", "text", 3), item("a", "text", 1), item("b", "text", 2)))
        runBlocking { repo.fetchManifestIfChanged(poll(1)) }
        assertEquals(listOf("a", "b", "c"), BeamState.currentSlides.map { it.id })
        // The test marks slide "c" at index 2 as current before the manifest changes.
        BeamState.currentSlideIndex.value = 2; BeamState.currentSlideId.value = "c"

        backend.answer("/api/beam/manifest/pl-1", manifestJson(2, item("c", "text", 1), item("a", "text", 2)))
        // In version 2, "c" moves to position 1, so the current index must follow the id to 0.
        runBlocking { repo.fetchManifestIfChanged(poll(2)) }
        // The changed version must be asked for with it as a query parameter.
        assertTrue(backend.requests.last().first.path!!.endsWith("/pl-1?version=2"))
        assertEquals(0 to "c", BeamState.currentSlideIndex.value to BeamState.currentSlideId.value)

        backend.answer("/api/beam/manifest/pl-1", manifestJson(3, item("a", "text", 1), item("b", "text", 2)))
        runBlocking { repo.fetchManifestIfChanged(poll(3)) }
        // "c" is gone from version 3, so the current slide falls back to index 0.
        assertEquals(0 to "a", BeamState.currentSlideIndex.value to BeamState.currentSlideId.value)

        BeamState.currentSlideIndex.value = 1; BeamState.currentSlideId.value = "b"
        backend.answer("/api/beam/manifest/pl-2", manifestJson(1, item("a", "text", 1), item("b", "text", 2), playlist = "pl-2"))
        // A different playlist resets to index 0, even though "b" also exists there.
        runBlocking { repo.fetchManifestIfChanged(poll(1, "pl-2")) }
        assertEquals(0, BeamState.currentSlideIndex.value)
    }

    @Test fun slidesTurnByTheirClampedDurationsEachShownByItsType() {
        val activity = playing(backend.url,
            PlaylistItem("img", "image", 1, 1, "${backend.url}/720.png", "${backend.url}/1080.png", "${backend.url}/2160.png", null, null),
            PlaylistItem("odd", "carousel", 2, 0, null, null, null, null, null),
            PlaylistItem("vid", "video", 3, 0, null, null, null, null, null),
            PlaylistItem("qr", "qr", 4, 500, null, null, null, null, null, qr_url = "https://example.com/menu",
                qr_config = mapOf("title" to "Our menu", "subtitle" to "Scan me", "bg" to "#not-a-colour")),
        )
        // The time the current slide appeared, against which each turn is measured.
        var shownAt = SystemClock.uptimeMillis()
        /** The next slide comes after [seconds], showing [text]. */
        fun turnsAfter(seconds: Int, text: String) {
            val from = BeamState.currentSlideIndex.value
            // Idles 50 ms at a time until the index moves, then checks the elapsed time within 150
            // ms.
            while (BeamState.currentSlideIndex.value == from) idle(50)
            assertEquals(seconds * 1000.0, (SystemClock.uptimeMillis() - shownAt).toDouble(), 150.0)
            shownAt = SystemClock.uptimeMillis()
            // Idling lets the new slide compose before its text is read.
            idle(100)
            assertTrue(text, text in activity.screenText())
        }
        // The image's duration of 1 shows for 3 s, and then the carousel slide appears with its
        // unsupported-type message.
        turnsAfter(3, "Unsupported slide type: carousel")
        // The carousel's duration of 0 shows for 8 s, and then the video slide without an asset
        // appears.
        turnsAfter(8, "Missing video asset")
        // The asset-less video with duration 0 shows for 300 s before the QR slide appears.
        turnsAfter(300, "Scan me")
        runUntil { "QR unavailable" !in activity.screenText() }
        assertTrue("Our menu" in activity.screenText())
        idle(600)
        // The invalid "bg" value is expected to give a white background at the top-left corner.
        assertEquals(Color.WHITE, activity.drawn().getPixel(5, 5))
        // The QR's duration of 500 is held to 300 s, and the list wraps back to the image.
        turnsAfter(300, "")
        assertEquals("img", BeamState.currentSlideId.value)
        val images = { backend.requests.map { it.first.path!! }.filter { it.endsWith(".png") } }
        runUntil { activity.screenText(); images().isNotEmpty() } // laying the image out starts its load
        // Only the 2160 variant is expected to be requested on this screen.
        assertEquals(listOf("/2160.png"), images())
    }

    /** A one-second clip served by the backend, played through the stand-in decoder, not looping and with no duration. */
    private fun clipSlide(): PlaylistItem {
        addVideoDecoder()
        backend.answer("/clip.mp4", javaClass.getResource("/clip.mp4")!!.readBytes())
        // Declares no duration and turns looping off, so the slide's length comes from the clip
        // itself.
        return PlaylistItem("v", "video", 1, 0, "${backend.url}/clip.mp4", null, null, null, null, mapOf("loop" to false))
    }

    @Test fun videoPlaysToItsEndAndOneThatCannotLoadSaysSo() {
        val activity = playing(backend.url, clipSlide(),
            PlaylistItem("gone", "video", 2, 30, "${backend.url}/gone.mp4", null, null, null, null),
        )
        val start = SystemClock.uptimeMillis()
        runUntil { activity.playerView() != null }
        val player = activity.playerView()!!.player!!
        // The clip's end must advance the list well before the 30 s the next slide's duration
        // would suggest.
        runUntil(60_000) { BeamState.currentSlideIndex.value == 1 }
        assertTrue(SystemClock.uptimeMillis() - start < 30_000)
        idle(1_000)
        assertEquals(0, player.mediaItemCount) // released once off screen
        // gone.mp4 has no answer on the backend, so its slide must say the video cannot load.
        runUntil { "Video unavailable" in activity.screenText() }
    }

    @Test fun aLoneVideoWithoutDurationPlaysAgainAtItsEnd() {
        val activity = playing(backend.url, clipSlide())
        runUntil { activity.playerView() != null }
        var ends = 0
        activity.playerView()!!.player!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ends++ }
        })
        // With only one slide, the video is expected to end and play again, so two ends are
        // awaited.
        runUntil(60_000) { ends == 2 }
    }

    @Test fun textSlideFollowsItsConfig() {
        val activity = playing(backend.url, PlaylistItem("t", "text", 0, 30, null, null, null, "Hi",
            mapOf("bg" to "#FF8800", "color" to "#000000", "align" to "LEFT", "font_size" to "sm")))
        runUntil { "Hi" in activity.screenText() }
        val shot = activity.drawn()
        // The "bg" colour fills the corner at (5, 5).
        assertEquals(0xFFFF8800.toInt(), shot.getPixel(5, 5))
        // Collects the coordinates of every pixel matching the "color" value of black, which is
        // the text's ink.
        val ink = (0 until shot.width).flatMap { x -> (0 until shot.height).filter { shot.getPixel(x, it) == Color.BLACK }.map { x to it } }
        // Left in the 72 px inset, and "sm" (56 sp) letters stand about 40 px tall.
        assertTrue(ink.minOf { it.first } in 72..90)
        assertTrue(ink.maxOf { it.second } - ink.minOf { it.second } in 35..45)
    }
}
