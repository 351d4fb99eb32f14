package io.cyvadex.beam

import android.view.KeyEvent
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.data.api.PlaylistItem
import io.cyvadex.beam.ui.currentRotationDegrees
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: rotation from the server, the remote's override and its hint. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RotationTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    @Test fun remoteStepsTheOverrideAndSavesIt() {
        pairedPrefs(backend.url)
        BeamState.currentSlides.add(PlaylistItem("v", "video", 0, 60, "http://127.0.0.1:1/v.mp4", null, null, null, null))
        val activity = launch()
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(270, currentRotationDegrees())
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(90, BeamPrefs(appContext).rotationOverrideDegrees)
        assertTrue(BeamState.rotationHintUntilMs.value > android.os.SystemClock.elapsedRealtime())
    }

    @Test fun forcedPortraitRotatesByTheServersDegreesAndSavedOverrideWins() {
        BeamState.orientation.value = "portrait"
        assertEquals(0, currentRotationDegrees())
        BeamState.orientationForced.value = true
        BeamState.rotationDegrees.value = 270
        assertEquals(270, currentRotationDegrees())

        pairedPrefs(backend.url).rotationOverrideDegrees = 180
        launch()
        runUntil { BeamState.rotationOverride.value == 180 }
        assertEquals(180, currentRotationDegrees())
    }
}
