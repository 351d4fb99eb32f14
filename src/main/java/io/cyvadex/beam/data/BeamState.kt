package io.cyvadex.beam.data

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import io.cyvadex.beam.data.api.PlaylistItem

/**
 * App-wide reactive state consumed by Compose screens.
 */
object BeamState {
    // Core identity / phase
    val phase = mutableStateOf(Phase.BOOT)

    val deviceId = mutableStateOf<String?>(null)
    val authToken = mutableStateOf<String?>(null)
    val friendlyName = mutableStateOf<String?>(null)
    val storeName = mutableStateOf<String?>(null)

    // Pairing
    val pairingCode = mutableStateOf<String?>(null)
    val pairError = mutableStateOf<String?>(null)
    val pairAttempts = mutableStateOf(0)

    // Playlist
    val currentPlaylistId = mutableStateOf<String?>(null)
    val currentPlaylistVersion = mutableStateOf<Int?>(null)
    /**
     * Snapshot list, so screens recompose when items are added or removed, not only when the list
     * is swapped.
     */
    val currentSlides = mutableStateListOf<PlaylistItem>()
    /**
     * Zero-based index into currentSlides; it points at nothing while the list is empty.
     */
    val currentSlideIndex = mutableStateOf(0)

    /** Id of the slide currently on screen. */
    val currentSlideId = mutableStateOf<String?>(null)

    // Polling / OTA
    val lastPollAtMs = mutableStateOf(0L)
    val nextPollInSeconds = mutableStateOf(0)
    /**
     * Seconds between polls; nextPollInSeconds counts down toward the next one.
     */
    val pollIntervalSeconds = mutableStateOf(60)

    /** Latest APK version and download URL; null when none is known. */
    val latestApkVersionCode = mutableStateOf<Int?>(null)
    val latestApkUrl = mutableStateOf<String?>(null)

    /** A downloaded APK waiting to be installed. */
    data class PendingApk(val versionCode: Int, val filePath: String)
    val pendingApk = mutableStateOf<PendingApk?>(null)

    /** Last OTA status text. */
    val lastOtaStatus = mutableStateOf<String?>(null)

    // Rendering config
    val orientation = mutableStateOf("landscape")
    val orientationForced = mutableStateOf(false)

    /** Rotation in degrees applied to the rendered UI. */
    val rotationDegrees = mutableStateOf(90)

    /** Manual rotation override. Null = no override. */
    val rotationOverride = mutableStateOf<Int?>(null)

    /** Timestamp until which the rotation hint is shown. */
    val rotationHintUntilMs = mutableStateOf(0L)

    /** Blackout window bounds; null when unset. */
    val blackoutStart = mutableStateOf<String?>(null)
    val blackoutEnd = mutableStateOf<String?>(null)

    /** Hydrate from prefs on cold start. */
    fun hydrateFrom(prefs: BeamPrefs) {
        deviceId.value = prefs.deviceId
        authToken.value = prefs.authToken
        friendlyName.value = prefs.friendlyName
        storeName.value = prefs.storeName
        // Read once so the log line and the phase decision use the same result.
        val paired = prefs.isPaired
        Log.i(
            "Beam.State",
            "hydrate: paired=$paired deviceId=${prefs.deviceId?.take(8)} " +
                "store=${prefs.storeName} backend=${prefs.backendBaseUrl}",
        )
        // Pairing is decided only from stored credentials; BOOT is left here whatever the network
        // state.
        phase.value = if (paired) Phase.PLAYING else Phase.PAIRING
    }

    enum class Phase { BOOT, PAIRING, PLAYING }
}
