package io.cyvadex.beam

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.ui.currentRotationDegrees
import io.cyvadex.beam.work.PollWorker
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: hosts MainActivity as Android would, with Robolectric as the host, against the
 * backend in -Dbeam.backend, on a TV-sized screen, the main looper kept in step with real time.
 * Follows the commands in -Dbeam.commands (a file or a named pipe), one a line:
 * wait S, key NAME, hold NAME MS, type TEXT, shot NAME (PNG into -Dbeam.shots), boot,
 * installer SUCCESS|FAILURE|PENDING_USER_ACTION, work, quit. Prints the app's state after each.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeamHost {
    private var realMs = System.currentTimeMillis()
    private lateinit var activity: Activity

    /** Lets the main looper catch up with real time, then lays out what it composed. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun pump() {
        val now = System.currentTimeMillis()
        if (now > realMs) idle(now - realMs)
        realMs = now
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
    }

    private fun pumpFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { Thread.sleep(10); pump() }
    }

    @Test fun run() {
        resetApp()
        addVideoDecoder()
        val shots = File(System.getProperty("beam.shots", "target/shots")).apply { mkdirs() }
        activity = launch(System.getProperty("beam.backend", "http://127.0.0.1:8080"))
        realMs = System.currentTimeMillis()
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            File(System.getProperty("beam.commands")).forEachLine { commands.put(it) }
            commands.put("quit")
        }
        while (true) {
            pump()
            val line = commands.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val words = line.split(" ", limit = 2)
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "wait" -> pumpFor((arg.toDouble() * 1000).toLong())
                "key" -> press(arg, 0)
                "hold" -> arg.split(" ").let { press(it[0], it[1].toLong()) }
                "type" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())
                    .forEach { activity.dispatchKeyEvent(it) }
                "shot" -> shot(File(shots, "$arg.png"))
                "boot" -> {
                    appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext.packageName))
                    idle(100)
                    println("boot started: ${shadowOf(activity.application).nextStartedActivity}")
                }
                "installer" -> answerInstaller(PackageInstaller::class.java.getField("STATUS_$arg").getInt(null))
                "work" -> {
                    val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(PollWorker.UNIQUE_NAME).get()
                    WorkManagerTestInitHelper.getTestDriver(appContext)!!.setPeriodDelayMet(work.first().id)
                    pumpFor(2_000)
                }
                "quit" -> return
                "" -> {}
                else -> println("unknown command: $line")
            }
            pump()
            println(
                "> $line | phase=${BeamState.phase.value} code=${BeamState.pairingCode.value} " +
                    "slides=${BeamState.currentSlides.size} index=${BeamState.currentSlideIndex.value} " +
                    "rotation=${currentRotationDegrees()} ota=${BeamState.lastOtaStatus.value}",
            )
        }
    }

    /** A remote key: down, held for [holdMs] while time goes on, then up. */
    private fun press(name: String, holdMs: Long) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        val down = SystemClock.uptimeMillis()
        activity.key(code, KeyEvent.ACTION_DOWN, down)
        pumpFor(holdMs)
        activity.key(code, KeyEvent.ACTION_UP, down)
    }

    private fun shot(file: File) {
        file.outputStream().use { activity.drawn().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }
}
