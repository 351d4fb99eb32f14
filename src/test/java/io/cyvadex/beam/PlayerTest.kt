package io.cyvadex.beam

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

    private fun slide(id: String, type: String, duration: Int = 3, text: String? = null, qr: Map<String, Any?>? = null) =
        PlaylistItem(id, type, 0, duration, null, null, null, text, null, qr_config = qr)

    private fun poll(version: Int, playlist: String = "pl-1") = PollResponse(playlist, version, "/m", null, null, null, null)

    private fun playing(vararg slides: PlaylistItem) = pairedPrefs(backend.url).also {
        BeamState.currentSlides.addAll(slides)
    }.let { launch() }

    @Test fun manifestIsSortedAndKeepsTheCurrentSlideWithinThePlaylist() {
        pairedPrefs(backend.url)
        val repo = BeamRepository.get(appContext)
        backend.answer("/api/beam/manifest/pl-1", manifestJson(1, item("c", "text", 3), item("a", "text", 1), item("b", "text", 2)))
        runBlocking { repo.fetchManifestIfChanged(poll(1)) }
        assertEquals(listOf("a", "b", "c"), BeamState.currentSlides.map { it.id })
        BeamState.currentSlideIndex.value = 2; BeamState.currentSlideId.value = "c"

        backend.answer("/api/beam/manifest/pl-1", manifestJson(2, item("c", "text", 1), item("a", "text", 2)))
        runBlocking { repo.fetchManifestIfChanged(poll(2)) }
        assertTrue(backend.requests.last().first.path!!.endsWith("/pl-1?version=2"))
        assertEquals(0 to "c", BeamState.currentSlideIndex.value to BeamState.currentSlideId.value)

        backend.answer("/api/beam/manifest/pl-1", manifestJson(3, item("a", "text", 1), item("b", "text", 2)))
        runBlocking { repo.fetchManifestIfChanged(poll(3)) }
        assertEquals(0 to "a", BeamState.currentSlideIndex.value to BeamState.currentSlideId.value)

        BeamState.currentSlideIndex.value = 1; BeamState.currentSlideId.value = "b"
        backend.answer("/api/beam/manifest/pl-2", manifestJson(1, item("a", "text", 1), item("b", "text", 2), playlist = "pl-2"))
        runBlocking { repo.fetchManifestIfChanged(poll(1, "pl-2")) }
        assertEquals(0, BeamState.currentSlideIndex.value)
    }

    @Test fun textSlideUsesItsColours() {
        val activity = playing(PlaylistItem("t", "text", 0, 30, null, null, null, "Hi",
            mapOf("bg" to "#FF8800", "color" to "#000000", "align" to "left", "font_size" to "sm")))
        runUntil { "Hi" in activity.screenText() }
        assertEquals(0xFFFF8800.toInt(), pixel(activity, 5, 5))
    }
}
