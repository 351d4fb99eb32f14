/*
 * Drives rotation on a playing device from the remote's arrow keys and from the server's config,
 * and reads the result from currentRotationDegrees, the saved override, the hint text and the kind
 * of view that shows video. Arrow presses step the override by 90° and save it in BeamPrefs; a
 * forced orientation turns the content, and an override saved before launch takes precedence over
 * the server's degrees.
 */
package io.cyvadex.beam

import android.view.KeyEvent
import android.view.SurfaceView
import android.view.TextureView
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.data.api.PlaylistItem
import io.cyvadex.beam.ui.currentRotationDegrees
import java.net.ServerSocket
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

    /**
     * Fails the test with a NullPointerException when no PlayerView is on screen.
     */
    private fun MainActivity.videoSurface() = playerView()!!.videoSurfaceView

    /**
     * The ServerSocket is bound but never replies, so the video URL leads nowhere and the test
     * needs no media.
     */
    @Test fun remoteStepsTheOverrideWithAHintAndTurnsVideoOntoATexture() = ServerSocket(0).use { silent ->
        val activity = playing(backend.url, PlaylistItem("v", "video", 0, 60, "http://127.0.0.1:${silent.localPort}/v.mp4", null, null, null, null))
        idle(100)
        assertTrue(activity.videoSurface() is SurfaceView)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Left steps by -90°; from 270, two right presses wrap through 0 to 90, and that override
        // is saved.
        assertEquals(270, currentRotationDegrees())
        assertTrue("Rotation: 270°" in activity.screenText())
        assertTrue(activity.videoSurface() is TextureView)
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(90, BeamPrefs(appContext).rotationOverrideDegrees)
        // The last press already idled 50 ms, so the hint is still shown at 2950 ms and gone at
        // 3150 ms: it lasts about three seconds.
        idle(2_900)
        assertTrue("Rotation: 90°" in activity.screenText())
        idle(200)
        assertTrue("Rotation:" !in activity.screenText())
    }

    @Test fun forcedPortraitTurnsTheContentAndASavedOverrideWins() {
        BeamState.orientation.value = "portrait"
        // Portrait without the forced flag leaves the content unturned at 0°.
        assertEquals(0, currentRotationDegrees())
        BeamState.orientationForced.value = true
        BeamState.rotationDegrees.value = 270
        val activity = playing(backend.url, PlaylistItem("t", "text", 0, 60, null, null, null, "Upright", null))
        runUntil { "Upright" in activity.screenText() }
        // With the forced 270° the text is turned, so in this landscape window its bounds are
        // taller than they are wide.
        assertTrue(activity.boundsOf("Upright").let { it.height > it.width })

        BeamPrefs(appContext).rotationOverrideDegrees = 180
        // A new launch in the same process reads the override saved in prefs into BeamState, where
        // 180 wins over the server's 270.
        launch()
        runUntil { BeamState.rotationOverride.value == 180 }
        assertEquals(180, currentRotationDegrees())
    }
}
