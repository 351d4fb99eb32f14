/*
 * Robolectric tests for pairing by code on a TV-sized screen. The app asks /api/beam/pair for a
 * code and shows it, then keeps trying /api/beam/pair/claim until the code is claimed. It then
 * stores the credentials and moves to PLAYING. The tests also cover the error paths: a rejected
 * request, three failed attempts, an expired code, a claim that is gone, and no network.
 */
package io.cyvadex.beam

import android.net.ConnectivityManager
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 3: pairing by a code, and its error paths. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PairingTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    /**
     * The default expiry lies far in the future, so the code does not lapse during the test.
     */
    private fun pairAnswer(code: String, expires: String = "2999-01-01T00:00:00Z") =
        backend.answer("/api/beam/pair", """{"device_id":"dev-$code","pairing_code":"$code","pairing_expires_at":"$expires"}""")

    @Test fun claimedCodeStoresCredentialsAndStartsThePlayer() {
        pairAnswer("111111")
        val activity = launch(backend.url)
        runUntil { "111111" in activity.screenText() }
        // With the claim still unanswered, six more seconds must leave the app in PAIRING.
        idle(6_000)
        assertEquals(BeamState.Phase.PAIRING, BeamState.phase.value)

        backend.answer("/api/beam/pair/claim",
            """{"device_id":"dev-111111","auth_token":"tok-9","friendly_name":"Lobby","store_id":"s1","store_name":"Main"}""")
        runUntil { "Waiting for playlist…" in activity.screenText() }
        // The claim request must carry the pairing code that was shown.
        assertTrue(""""pairing_code":"111111"""" in backend.bodies("/api/beam/pair/claim").last())
        val prefs = BeamPrefs(appContext)
        assertEquals(listOf("dev-111111", "tok-9", "Main"), listOf(prefs.deviceId, prefs.authToken, prefs.storeName))
        assertEquals(BeamState.Phase.PLAYING, BeamState.phase.value)
    }

    @Test fun rejectedPairRequestShowsTheHttpCode() {
        backend.answer("/api/beam/pair", "{}", code = 400)
        val activity = launch(backend.url)
        runUntil { "Server rejected pair request (HTTP 400)" in activity.screenText() }
        // An HTTP 400 is reported by its code and is not counted as a failed attempt.
        assertEquals(0, BeamState.pairAttempts.value)
    }

    @Test fun threeFailedAttemptsSayTheServerCannotBeReached() {
        backend.answer("/api/beam/pair", "{}", code = 500)
        val activity = launch(backend.url)
        // After the first 500 one attempt is counted but no error is shown yet. The message
        // appears only at three attempts.
        runUntil { backend.bodies("/api/beam/pair").size == 1 && BeamState.pairAttempts.value == 1 }
        assertNull(BeamState.pairError.value)
        runUntil { "Cannot reach server — check Wi-Fi and try again" in activity.screenText() }
        assertEquals(3, BeamState.pairAttempts.value)
    }

    @Test fun expiredCodeAndGoneClaimBothGetAFreshCode() {
        // A code that has already expired must be replaced with a fresh one, and no claim is sent
        // for it.
        pairAnswer("222222", expires = "2000-01-01T00:00:00Z")
        val activity = launch(backend.url)
        runUntil { "222222" in activity.screenText() }
        pairAnswer("333333")
        // A 410 from the claim also leads to a fresh code, which is 444444 once it is registered
        // below.
        backend.answer("/api/beam/pair/claim", "{}", code = 410)
        runUntil { "333333" in activity.screenText() }
        assertTrue(backend.bodies("/api/beam/pair/claim").isEmpty())
        pairAnswer("444444")
        runUntil { "444444" in activity.screenText() }
        assertEquals(3, backend.bodies("/api/beam/pair").size)
    }

    @Test fun noNetworkShowsTheNoInternetPanel() {
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        // Active network capabilities with nothing set make the app treat itself as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val activity = launch(backend.url)
        runUntil { "No internet" in activity.screenText() }
    }
}
