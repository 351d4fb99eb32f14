package io.cyvadex.beam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.ui.PlayerView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.data.api.PlaylistItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkCapabilities

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** A local back-office: canned answers per path, every request recorded with its body. */
class Backend : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url: String get() = server.url("/").toString().trimEnd('/')
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()

    fun answer(path: String, body: String, code: Int = 200) {
        routes[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun answer(path: String, body: ByteArray) {
        routes[path] = MockResponse().setBody(Buffer().write(body))
    }

    fun bodies(path: String) = requests.filter { it.first.path!!.substringBefore('?') == path }.map { it.second }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request to request.body.readUtf8()
        return routes[request.path!!.substringBefore('?')] ?: MockResponse().setResponseCode(404)
    }

    fun close() = server.shutdown()
}

/**
 * BeamRepository and BeamState live for the whole process: drop the repository (stopping its
 * coroutines) and put BeamState back to its start values, then give WorkManager a test instance.
 */
fun resetApp() {
    val field = BeamRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as BeamRepository?)?.let { repo ->
        val scope = BeamRepository::class.java.getDeclaredField("scope").apply { isAccessible = true }
        (scope.get(repo) as CoroutineScope).cancel()
    }
    field.set(null, null)
    with(BeamState) {
        listOf(deviceId, authToken, friendlyName, storeName, pairingCode, pairError, currentPlaylistId,
            currentSlideId, latestApkUrl, lastOtaStatus, blackoutStart, blackoutEnd).forEach { it.value = null }
        listOf(currentPlaylistVersion, latestApkVersionCode, rotationOverride).forEach { it.value = null }
        phase.value = BeamState.Phase.BOOT; pendingApk.value = null; currentSlides.clear()
        pairAttempts.value = 0; currentSlideIndex.value = 0; nextPollInSeconds.value = 0; pollIntervalSeconds.value = 60
        lastPollAtMs.value = 0L; rotationHintUntilMs.value = 0L
        orientation.value = "landscape"; orientationForced.value = false; rotationDegrees.value = 90
    }
    // Robolectric empties the main looper between tests, while Compose's UI dispatcher still counts
    // on the dispatch it had queued there, and on the last test's Choreographer: hand it this test's
    // Choreographer and dispatch again, so that what it holds (such as the global snapshot
    // notifier) runs.
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { ReflectionHelpers.setField(ui, it, false) }
    ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
    ui.dispatch(EmptyCoroutineContext, Runnable {})
    hostSetUp()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
}

/**
 * The host's part: a connected network with internet, a TV driven by a remote (not in touch mode),
 * and frames that wait for their vsync time (by default each frame runs at once, so endless
 * animations never let the looper idle).
 */
fun hostSetUp() {
    ShadowChoreographer.setPaused(true)
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Stores a paired device talking to [backend]. */
fun pairedPrefs(backend: String) = BeamPrefs(appContext).apply {
    backendBaseUrl = backend; deviceId = "dev-1"; authToken = "tok-1"; storeName = "Store 1"
}

/** Starts a device paired with [backend] that already holds [slides]. */
fun playing(backend: String, vararg slides: PlaylistItem) = pairedPrefs(backend).let {
    BeamState.currentSlides.addAll(slides)
    launch()
}

fun launch(backendUrl: String? = null): MainActivity {
    val intent = Intent(appContext, MainActivity::class.java)
    if (backendUrl != null) intent.putExtra("backend_url", backendUrl)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Runs the main looper in 16 ms steps (virtual time) while other threads work, until [done]. */
fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(16)
        Thread.sleep(2)
    }
}

/**
 * Lets [ms] of virtual time pass on the main looper, the clock stopping at each queued task and at
 * each frame the Choreographer asked for (Robolectric gives that frame only when the clock passes it).
 */
fun idle(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + ms
    while (true) {
        while (looper.nextScheduledTaskTime.toMillis().let { it != 0L && it <= SystemClock.uptimeMillis() }) looper.runOneTask()
        val now = SystemClock.uptimeMillis()
        if (now >= end) return
        val vsync = (ShadowChoreographer.getNextVsyncTimeNanos() + 999_999) / 1_000_000
        val next = listOf(end, looper.nextScheduledTaskTime.toMillis(), vsync).filter { it > now }.min()
        ShadowSystemClock.advanceBy(Duration.ofMillis(next - now))
    }
}

fun composeRoot(view: View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
    else -> null
}

/** The video view on screen, if any. */
fun Activity.playerView(group: ViewGroup = window.decorView as ViewGroup): PlayerView? =
    (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOfOrNull { it as? PlayerView ?: (it as? ViewGroup)?.let(::playerView) }

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun Activity.nodes(): List<SemanticsNode> {
    val all = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
    // Lays out what the last frames composed, as a frame's traversal would (Robolectric skips some).
    val root = composeRoot(window.decorView)?.apply { measureAndLayoutForTest() } ?: return all
    walk(root.semanticsOwner.rootSemanticsNode)
    return all
}

private fun SemanticsNode.text(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text }

/** Every text on screen, one string. */
fun Activity.screenText(): String = nodes().joinToString("\n") { it.text() }

/** Where the text [label] stands on screen, turns included. */
fun Activity.boundsOf(label: String) = nodes().first { label in it.text() }.boundsInRoot

/** Clicks the clickable node whose text contains [label]. */
fun Activity.click(label: String) {
    nodes().first { label in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle(100)
}

/** Replaces the text in the editable field. */
fun Activity.enter(text: String) {
    nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle(100)
}

/** Answers the last committed PackageInstaller session with [status], as the system installer would. */
fun answerInstaller(status: Int) {
    val installer = appContext.packageManager.packageInstaller
    val session = installer.openSession(installer.allSessions.last().sessionId)
    val receiver = ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
    val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status $status")
        .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
    receiver.sendIntent(appContext, 0, result, null, null)
    idle(100)
}

/** A remote key event as the system delivers it. */
fun Activity.key(code: Int, action: Int, downTime: Long = SystemClock.uptimeMillis()) =
    dispatchKeyEvent(KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, 0))

/** Presses a remote key, holding it for [holdMs] of virtual time. */
fun Activity.press(code: Int, holdMs: Long = 0) {
    val down = SystemClock.uptimeMillis()
    key(code, KeyEvent.ACTION_DOWN, down)
    idle(holdMs)
    key(code, KeyEvent.ACTION_UP, down)
    idle(50)
}

const val CONFIG = """{"orientation":"landscape","blackout_hours_start":"02:00","blackout_hours_end":"04:00","poll_interval_seconds":60}"""

fun pollJson(version: Int = 1, config: String = CONFIG, playlist: String = "pl-1", extra: String = "") =
    """{"playlist_id":"$playlist","playlist_version":$version,"playlist_manifest_url":"/m","config":$config$extra}"""

fun item(id: String, type: String, order: Int, duration: Int = 3, extra: String = "") =
    """{"id":"$id","type":"$type","sort_order":$order,"duration_seconds":$duration$extra}"""

fun manifestJson(version: Int, vararg items: String, playlist: String = "pl-1") =
    """{"playlist_id":"$playlist","version":$version,"items":[${items.joinToString(",")}]}"""

/** Draws the window (needs @GraphicsMode(NATIVE)). */
fun Activity.drawn(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Stand-in H.264 decoder: takes every sample and gives back an empty frame. */
fun addVideoDecoder() {
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        .setIsEncoder(false).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder").setIsEncoder(false)
            .setCapabilities(caps).build(),
    )
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _, _ -> })
}
