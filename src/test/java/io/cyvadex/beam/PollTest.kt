/*
 * Checks the repository's poll against a local Backend whose per-path answers each test sets
 * beforehand: the loop's timing and its Bearer header, the one-shot values a poll body carries
 * until one succeeds, how the answer's config lands in BeamState, and how a 401 sends the device
 * back to pairing. Every test begins from resetApp, so BeamState starts at its defaults, such as a
 * 60 s interval, landscape and 90°.
 */
package io.cyvadex.beam

import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 4: the poll loop, what a poll reports and what its answer changes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PollTest {
    private val backend = Backend()
    private val repo get() = BeamRepository.get(appContext)

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    @Test fun pollLoopPollsWithTheTokenAtTheClampedInterval() {
        pairedPrefs(backend.url)
        // CONFIG holds "60" only as its interval, so this answer asks for polls every 5 s.
        backend.answer("/api/beam/poll", pollJson(config = CONFIG.replace("60", "5")))
        launch()
        runUntil { BeamState.pollIntervalSeconds.value == 5 }
        // The token comes from pairedPrefs, "tok-1", and the first recorded poll must carry it.
        assertEquals("Bearer tok-1", backend.requests.first { it.first.path == "/api/beam/poll" }.first.getHeader("Authorization"))
        Thread.sleep(500) // the first background poll (PollWorker) lands too
        // The baseline is counted after the wait, so the background poll is already in it.
        val polls = backend.bodies("/api/beam/poll").size
        idle(20_000)
        // Twenty seconds of virtual time on the main looper alone add no poll; runUntil then also
        // lets real time pass until the loop polls again.
        assertEquals(polls, backend.bodies("/api/beam/poll").size)
        runUntil { backend.bodies("/api/beam/poll").size > polls }
    }

    @Test fun successfulPollReportsOneShotValuesOnceAndAppliesTheConfig() {
        val prefs = pairedPrefs(backend.url).apply { bootToFirstSlideMs = 1234; pendingInstalledApkVersionCode = 13 }
        // A 500 is a failed poll, so the one-shot boot time stays stored for the next attempt.
        backend.answer("/api/beam/poll", "{}", code = 500)
        runBlocking { repo.poll() }
        assertEquals(1234, prefs.bootToFirstSlideMs)

        backend.answer("/api/beam/poll", pollJson(config = """{"orientation":"portrait","orientation_forced":true,
            "rotation_degrees":270,"blackout_hours_start":"01:00","blackout_hours_end":"02:00","poll_interval_seconds":45}"""))
        runBlocking { repo.poll() }
        val body = backend.bodies("/api/beam/poll").last()
        listOf(""""boot_to_first_slide_ms":1234""", """"installed_apk_version_code":13""", """"app_version_code":12""",
            """"screen_orientation":"landscape"""", """"uptime_ms":""", """"storage_free_mb":""")
            .forEach { assertTrue(it, it in body) }
        // Both one-shot values are cleared only after a successful poll has sent them, so each is
        // reported once.
        assertNull(prefs.bootToFirstSlideMs)
        assertNull(prefs.pendingInstalledApkVersionCode)
        assertEquals(listOf<Any?>(45, "portrait", true, 270, "01:00", "02:00"), with(BeamState) {
            listOf(pollIntervalSeconds.value, orientation.value, orientationForced.value, rotationDegrees.value,
                blackoutStart.value, blackoutEnd.value)
        })
    }

    @Test fun unknownOrientationAndRotationAreIgnored() {
        pairedPrefs(backend.url)
        // CONFIG has a single "{", so this puts rotation_degrees 45 first in the config, next to
        // the unknown orientation "sideways"; both must leave the defaults landscape and 90 in
        // place.
        backend.answer("/api/beam/poll", pollJson(config = CONFIG.replace("landscape", "sideways")
            .replace("{", """{"rotation_degrees":45,""")))
        runBlocking { repo.poll() }
        assertEquals("landscape", BeamState.orientation.value)
        assertEquals(90, BeamState.rotationDegrees.value)
    }

    @Test fun rejectedTokenForgetsTheDeviceAndPairsAgain() {
        pairedPrefs(backend.url)
        backend.answer("/api/beam/poll", "{}", code = 401)
        backend.answer("/api/beam/pair", """{"device_id":"dev-5","pairing_code":"555"}""")
        // A 401 makes poll return null, erases the stored token and starts pairing again, which
        // reaches /api/beam/pair and shows its code.
        assertNull(runBlocking { repo.poll() })
        assertNull(BeamPrefs(appContext).authToken)
        assertEquals(BeamState.Phase.PAIRING, BeamState.phase.value)
        runUntil { BeamState.pairingCode.value == "555" }
    }
}
