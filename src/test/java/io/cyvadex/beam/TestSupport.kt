package io.cyvadex.beam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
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
    hostSetUp()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
}

/**
 * The host's part: a connected network with internet, and frames that wait for their vsync time
 * (the default draws the next frame at once, so endless animations never let the looper idle).
 */
fun hostSetUp() {
    ShadowChoreographer.setPaused(true)
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Stores a paired device talking to [backend]. */
fun pairedPrefs(backend: String) = BeamPrefs(appContext).apply {
    backendBaseUrl = backend; deviceId = "dev-1"; authToken = "tok-1"; storeName = "Store 1"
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
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }
}

/** Lets [ms] of virtual time pass on the main looper. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

private fun composeRoot(view: View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
    else -> null
}

private fun Activity.nodes(): List<SemanticsNode> {
    val all = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
    walk((composeRoot(window.decorView) ?: return all).semanticsOwner.rootSemanticsNode)
    return all
}

private fun SemanticsNode.text(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text }

/** Every text on screen, one string. */
fun Activity.screenText(): String = nodes().joinToString("\n") { it.text() }

/** Clicks the clickable node whose text contains [label]. */
fun Activity.click(label: String) {
    nodes().first { label in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle(100)
}

/** Replaces the text of the text field currently holding [current]. */
fun Activity.typeInto(current: String, text: String) {
    nodes().first { current in it.text() && it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle(100)
}
