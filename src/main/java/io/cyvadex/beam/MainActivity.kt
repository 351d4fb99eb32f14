package io.cyvadex.beam

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.ui.BeamApp
import io.cyvadex.beam.ui.RotatableApp
import io.cyvadex.beam.ui.theme.BeamTheme
import io.cyvadex.beam.work.PollWorker
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-activity Beam. Hosts the Compose root (`BeamApp` inside
 * `RotatableApp` inside `BeamTheme`) and runs the poll loop that asks
 * the backend for updates and refetches the slide manifest when it
 * has changed.
 */
class MainActivity : ComponentActivity() {

    // Diagnostic overlay trigger state. On a D-pad remote the overlay
    // opens after DPAD_CENTER/ENTER is pressed 3x within 1.5s, or when
    // it is held down for 5s.
    private val diagHandler = Handler(Looper.getMainLooper())
    private var tapCount = 0
    private var firstTapMs = 0L
    private var diagPending: Runnable? = null

    // The poll loop job — held so we can cancel it on destroy and
    // before starting a new one.
    private var pollLoop: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen awake — this is a wall display, not a phone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Full-screen immersive — hide system bars, swipe to reveal.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(
            WindowInsetsCompat.Type.systemBars()
        )
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        enableEdgeToEdge()

        val repo = BeamRepository.get(applicationContext)
        val prefs = repo.prefs

        // `--es backend_url <url>` intent-extra overrides the stored
        // backend base URL so the same APK can talk to another backend
        // without a rebuild.
        //
        // When the override differs from the stored URL, we:
        //   1. Wipe the stored credentials (forgetDevice).
        //   2. Reset BeamState to the pairing baseline so the UI
        //      returns to the pairing screen.
        //   3. Save the new base URL so subsequent launches remember.
        val extra = intent?.getStringExtra("backend_url")?.trim()?.trimEnd('/')
        if (!extra.isNullOrBlank() && extra != prefs.backendBaseUrl) {
            Log.i(TAG, "backend override via intent: $extra (was ${prefs.backendBaseUrl}) — wiping credentials")
            prefs.backendBaseUrl = extra
            prefs.forgetDevice()
            // Reset the in-memory state so the UI re-renders to the
            // pairing screen on the next recomposition.
            BeamState.pairingCode.value = null
            BeamState.deviceId.value = null
            BeamState.authToken.value = null
            BeamState.friendlyName.value = null
            BeamState.currentSlides.clear()
            BeamState.phase.value = BeamState.Phase.PAIRING
        } else if (!extra.isNullOrBlank()) {
            Log.i(TAG, "backend override via intent: unchanged ($extra), preserving credentials")
        }

        setContent {
            BeamTheme {
                // Whether the diagnostic overlay is showing. Set through
                // the companion `diagnosticRequested` hook below.
                var showDiagnostic by remember { mutableStateOf(false) }
                // Wrap the screen hierarchy in the rotation layer so the
                // content follows the rotation override.
                RotatableApp {
                    BeamApp(
                        prefs = prefs,
                        showDiagnostic = showDiagnostic,
                        onDismissDiagnostic = { showDiagnostic = false },
                    )
                }
                // Hydrate BeamState from previously-saved values so saved
                // preferences show before the first poll completes.
                LaunchedEffect(Unit) {
                    BeamState.hydrateFrom(prefs)
                    // Apply the saved screen-rotation override.
                    BeamState.rotationOverride.value = prefs.rotationOverrideDegrees
                }
                // Held as a static hook so `dispatchKeyEvent` (which runs
                // outside Compose) can open the overlay.
                LaunchedEffect(Unit) {
                    diagnosticRequested = { showDiagnostic = true }
                }
            }
        }

        // Kick off the poll loop on the activity's lifecycle scope.
        startPollLoop(repo)
        // Background polling for when the activity is not running; an existing schedule is kept.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            PollWorker.UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PollWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    override fun onDestroy() {
        pollLoop?.cancel()
        pollLoop = null
        super.onDestroy()
    }

    /**
     * Interval poller — waits N seconds between ticks, where N is read
     * from BeamState `pollIntervalSeconds` on every iteration and clamped
     * to 30..600.
     *
     * Skips polling while not paired.
     */
    private fun startPollLoop(repo: BeamRepository) {
        pollLoop?.cancel()
        pollLoop = lifecycleScope.launch {
            while (true) {
                try {
                    if (repo.prefs.isPaired) {
                        val resp = repo.poll()
                        if (resp != null) {
                            applyServerOrientation()
                            repo.fetchManifestIfChanged(resp)
                        }
                    }
                } catch (err: CancellationException) {
                    // Structured cancellation — must propagate so the
                    // coroutine tears down cleanly.
                    throw err
                } catch (err: Throwable) {
                    // Any other failure only skips this tick; the loop
                    // keeps running.
                    Log.w(TAG, "poll loop tick failed: ${err.message}")
                }
                val seconds = BeamState.pollIntervalSeconds.value
                    .coerceIn(30, 600)
                delay(seconds * 1_000L)
            }
        }
    }

    /**
     * Locks the window to landscape. Content rotation is not done here
     * but in [io.cyvadex.beam.ui.RotatedForMount]; this only logs the
     * forced orientation.
     */
    private fun applyServerOrientation() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "window -> landscape; content rotation is handled in RotatedForMount")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (BeamState.orientationForced.value) {
            val rot = if (BeamState.orientation.value == "portrait") {
                " (content rotated ${BeamState.rotationDegrees.value}deg)"
            } else ""
            Log.i(TAG, "orientation forced to ${BeamState.orientation.value}$rot")
        }
    }

    /**
     * Steps the screen rotation override by 90deg per [step]
     * (DPAD_LEFT = -1, DPAD_RIGHT = +1), normalised to 0..270. The value
     * is stored in the prefs and mirrored into [BeamState.rotationOverride].
     */
    private fun cycleRotation(step: Int) {
        val prefs = BeamRepository.get(applicationContext).prefs
        val current = BeamState.rotationOverride.value ?: 0
        val next = (((current + step * 90) % 360) + 360) % 360
        BeamState.rotationOverride.value = next
        prefs.rotationOverrideDegrees = next
        // Show the on-screen rotation hint for 3 seconds.
        BeamState.rotationHintUntilMs.value = SystemClock.elapsedRealtime() + 3_000L
        Log.i(TAG, "rotation override -> ${next}deg (from the remote)")
    }

    /**
     * Intercepts the D-pad rotation keys and the DPAD_CENTER/ENTER
     * diagnostic gestures at window level, before the view tree routes
     * them to the focused child. Other keys fall through to
     * `super.dispatchKeyEvent`.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Rotation shortcut, fires on the first ACTION_DOWN only so a
        // held key doesn't repeat.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    cycleRotation(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    cycleRotation(1)
                    return true
                }
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Holding the key for 5s opens the overlay.
                    if (event.repeatCount == 0 && diagPending == null) {
                        val pending = Runnable {
                            diagnosticRequested?.invoke()
                            diagPending = null
                        }
                        diagPending = pending
                        diagHandler.postDelayed(pending, 5000)
                    }
                }
                KeyEvent.ACTION_UP -> {
                    diagPending?.let { diagHandler.removeCallbacks(it) }
                    diagPending = null
                    val now = event.eventTime
                    if (now - firstTapMs > 1500) {
                        tapCount = 1
                        firstTapMs = now
                    } else {
                        tapCount += 1
                    }
                    if (tapCount >= 3) {
                        tapCount = 0
                        firstTapMs = 0L
                        diagnosticRequested?.invoke()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val TAG = "Beam.Main"
        // Hook that the Compose root sets to show the diagnostic
        // overlay.
        @Volatile
        internal var diagnosticRequested: (() -> Unit)? = null
    }
}
