/*
 * Starts MainActivity under Robolectric against local Backend instances: an unpaired device that
 * pairs with the backend named in the intent's "backend_url" extra, a paired device that waits for
 * a playlist and then plays it, and a backend override that forgets the pairing only when the URL
 * really differs. Each test reads the outcome from the screen text, BeamState and BeamPrefs.
 */
package io.cyvadex.beam

import android.view.WindowManager
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1 and 2: the start, and the backend given by the intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    @Test fun unpairedStartShowsPairingCodeFromTheBackendGivenByIntent() {
        backend.answer("/api/beam/pair", """{"device_id":"dev-9","pairing_code":"4821"}""")
        val activity = launch(backend.url)

        assertTrue(activity.application is BeamApplication)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The pairing code comes from the answer to /api/beam/pair, whose request body must name
        // the hardware model.
        runUntil { "4821" in activity.screenText() }
        assertTrue("Enter this code" in activity.screenText())
        assertTrue("Checking every 5s…" in activity.screenText())
        assertTrue(""""hardware_model"""" in backend.bodies("/api/beam/pair").first())
        assertEquals(BeamState.Phase.PAIRING, BeamState.phase.value)
    }

    @Test fun pairedStartPlaysTheStoredDevicesPlaylist() {
        pairedPrefs(backend.url)
        val activity = launch()
        // Routes left unset answer 404, so no playlist arrives yet, while the store name is read
        // from prefs.
        runUntil { "Waiting for playlist…" in activity.screenText() }
        assertEquals("Store 1", BeamState.storeName.value)

        backend.answer("/api/beam/poll", pollJson())
        backend.answer("/api/beam/manifest/pl-1", manifestJson(1, item("a", "text", 1, extra = ""","text_body":"Hello shop"""")))
        // Sixty seconds of virtual time, the 60 s interval that resetApp sets, after which the
        // manifest for pl-1 (pollJson's default playlist) must be shown.
        idle(60_000)
        runUntil { "Hello shop" in activity.screenText() }
        assertEquals(BeamState.Phase.PLAYING, BeamState.phase.value)
        assertNotNull(BeamPrefs(appContext).bootToFirstSlideMs) // reported by the next poll
    }

    @Test fun backendOverrideForgetsTheDeviceOnlyWhenTheUrlChanges() {
        pairedPrefs(backend.url)
        // Spaces and a trailing slash around the same URL do not count as a change, so the token
        // stays.
        launch(" ${backend.url}/ ")
        assertEquals("tok-1", BeamPrefs(appContext).authToken)

        val other = Backend()
        other.answer("/api/beam/pair", """{"device_id":"dev-2","pairing_code":"777"}""")
        val activity = launch("${other.url}/")
        // The new URL is stored without its trailing slash, and the token is dropped so the device
        // pairs with the other backend.
        assertEquals(other.url, BeamPrefs(appContext).backendBaseUrl)
        assertNull(BeamPrefs(appContext).authToken)
        runUntil { "777" in activity.screenText() }
        assertEquals(BeamState.Phase.PAIRING, BeamState.phase.value)
        // tearDown closes only the backend field, so this second server is closed here.
        other.close()
    }
}
