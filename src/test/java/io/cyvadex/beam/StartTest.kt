package io.cyvadex.beam

import android.view.WindowManager
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
        runUntil { "4821" in activity.screenText() }
        assertTrue("Enter this code" in activity.screenText())
        assertTrue("Checking every 5s…" in activity.screenText())
        assertTrue(""""hardware_model"""" in backend.bodies("/api/beam/pair").first())
        assertEquals(BeamState.Phase.PAIRING, BeamState.phase.value)
    }
}
