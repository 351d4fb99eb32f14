/*
 * Robolectric tests for the diagnostic overlay on a TV-sized screen. The overlay opens when OK is
 * held for five seconds or tapped three times quickly. A test knows it is showing when its "Forget
 * device + re-pair" button text is on screen. The overlay can change the backend URL or forget the
 * pairing, and both lead back to pairing.
 */
package io.cyvadex.beam

import android.view.KeyEvent
import io.cyvadex.beam.data.BeamPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 8: the diagnostic overlay, how it opens and closes, and the backend switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class DiagnosticTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    /**
     * Pairs the prefs with the test backend and launches, then idles 100 ms so the first screen is
     * composed before any key is sent.
     */
    private fun open() = pairedPrefs(backend.url).let { launch() }.also { idle(100) }
    private fun opened() = open().apply { repeat(3) { press(KeyEvent.KEYCODE_DPAD_CENTER) } }
    private val MainActivity.showing get() = "Forget device + re-pair" in screenText()

    @Test fun holdingOkFiveSecondsOpensItAndCloseDismisses() {
        val activity = open()
        // Four seconds is below the hold threshold, so the overlay must stay closed.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 4_000)
        assertTrue(!activity.showing)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 5_100)
        assertTrue(activity.showing)
        activity.click("Close")
        assertTrue(!activity.showing)
    }

    @Test fun threeOkTapsWithinASecondAndAHalfOpenIt() {
        val activity = open()
        repeat(2) { activity.press(KeyEvent.KEYCODE_DPAD_CENTER) }
        // By the time of the next tap the first two are 1.5 s old and no longer count toward the
        // three.
        idle(1_500)
        activity.press(KeyEvent.KEYCODE_ENTER)
        assertTrue(!activity.showing)
        // These two ENTER taps make three together with the one above, which also shows that ENTER
        // counts as OK.
        repeat(2) { activity.press(KeyEvent.KEYCODE_ENTER) }
        assertTrue(activity.showing)
    }

    @Test fun blankUrlIsIgnoredAndBackCloses() {
        val activity = opened()
        // A URL of only spaces must be ignored: the overlay stays open and the stored token from
        // pairedPrefs is kept.
        activity.enter("  ")
        activity.click("Apply URL + forget device")
        assertTrue(activity.showing)
        assertEquals("tok-1", BeamPrefs(appContext).authToken)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(!activity.showing)
        // BACK closes the overlay without finishing the activity.
        assertTrue(!activity.isFinishing)
    }

    @Test fun appliedUrlForgetsTheDeviceAndPairsWithTheNewBackend() {
        val other = Backend().apply { answer("/api/beam/pair", """{"device_id":"dev-2","pairing_code":"777"}""") }
        val activity = opened()
        // The surrounding spaces and the trailing slash are expected to be stripped, so the stored
        // URL equals other.url exactly.
        activity.enter(" ${other.url}/ ")
        activity.click("Apply URL + forget device")
        assertEquals(other.url, BeamPrefs(appContext).backendBaseUrl)
        assertNull(BeamPrefs(appContext).authToken)
        runUntil { "777" in activity.screenText() }
        assertTrue(!activity.showing)
        other.close()
    }

    @Test fun forgetDeviceReturnsToPairing() {
        backend.answer("/api/beam/pair", """{"device_id":"dev-3","pairing_code":"888"}""")
        val activity = opened()
        activity.click("Forget device + re-pair")
        assertNull(BeamPrefs(appContext).authToken)
        runUntil { "888" in activity.screenText() }
    }
}
