/*
 * Robolectric tests for starting on boot and for polling in the background. Each test starts from
 * resetApp and talks to its own local Backend, which is closed afterwards.
 */
package io.cyvadex.beam

import android.app.Application
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.work.PollWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 11: the boot receiver, and polling in the background. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val backend = Backend()

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    @Test fun bootCompletedStartsMainActivityInANewTask() {
        // The broadcast is limited to this package, and idle(100) lets the main looper deliver it
        // to the receiver before the started activity is read.
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext.packageName))
        idle(100)
        val started = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun startEnqueuesOnePeriodicPollWork() {
        pairedPrefs(backend.url)
        launch()
        // The app is launched twice but exactly one work is expected under the unique name, so
        // starting must not add a second periodic poll.
        launch()
        val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(PollWorker.UNIQUE_NAME).get()
        assertEquals(1, work.size)
        assertNotNull(work.single().periodicityInfo)
    }

    @Test fun pollWorkerFillsThePlaylistAndRetriesAFailedPoll() = runBlocking {
        pairedPrefs(backend.url)
        val worker = TestListenableWorkerBuilder<PollWorker>(appContext).build()
        // No poll answer is registered yet, so the poll fails and the worker is expected to ask
        // for a retry rather than fail.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())

        backend.answer("/api/beam/poll", pollJson())
        // The manifest lists "b" at position 2 before "a" at position 1. The assertion below
        // checks that the playlist comes out sorted by position.
        backend.answer("/api/beam/manifest/pl-1", manifestJson(1, item("b", "text", 2), item("a", "text", 1)))
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(listOf("a", "b"), BeamState.currentSlides.map { it.id })
    }
}
