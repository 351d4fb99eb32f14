package io.cyvadex.beam.data

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import io.cyvadex.beam.BuildConfig
import io.cyvadex.beam.data.api.BeamApi
import io.cyvadex.beam.data.api.ClaimResponse
import io.cyvadex.beam.data.api.PairRequest
import io.cyvadex.beam.data.api.PairResponse
import io.cyvadex.beam.data.api.PollRequest
import io.cyvadex.beam.data.api.PollResponse
import io.cyvadex.beam.work.OtaInstaller

import java.time.Instant

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Central coordinator for pairing, polling and manifest handling. Owns the long-lived state +
 * talks to BeamApi. Single instance per process (see [get]).
 */
class BeamRepository private constructor(
    private val context: Context,
    val prefs: BeamPrefs,
    val api: BeamApi,
) {

    companion object {
        private const val TAG = "Beam.Repo"

        @Volatile private var instance: BeamRepository? = null

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock, and the
         * second check inside prevents two threads from each creating an instance.
         */
        fun get(context: Context): BeamRepository = instance ?: synchronized(this) {
            instance ?: run {
                val prefs = BeamPrefs(context.applicationContext)
                val api = BeamApi(prefs)
                // The application context is stored, not the caller's, so a singleton that
                // outlives the process keeps no Activity reachable.
                BeamRepository(context.applicationContext, prefs, api).also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child, such as a pairing loop, from cancelling the scope for
     * later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Job holding the in-flight pair-poll coroutine (if any). Kept so startPairing can cancel
    // a stale prior coroutine before launching a fresh one.
    private var claimPollJob: Job? = null

    /**
     * Begin the pairing flow. Can be called repeatedly (e.g. after auth expiry); cancels any
     * prior pairing coroutine before launching a new one.
     */
    fun startPairing() {
        Log.i(TAG, "startPairing() invoked; backend=${prefs.backendBaseUrl}")
        BeamState.phase.value = BeamState.Phase.PAIRING
        BeamState.pairError.value = null
        BeamState.pairAttempts.value = 0
        // Cancel any prior in-flight pairing coroutine before launching a new one.
        claimPollJob?.cancel()
        claimPollJob = scope.launch {
            pairing@ while (isActive) {
                var attempts = 0
                Log.i(TAG, "startPairing coroutine launched, attempting postPair")
                var pair: PairResponse? = null
                while (isActive && pair == null) {
                    try {
                        pair = api.postPair(buildPairRequest())
                        Log.i(TAG, "postPair OK: device_id=${pair?.device_id} code=${pair?.pairing_code}")
                        BeamState.pairError.value = null
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that cancelling the job from startPairing
                        // actually stops the loop instead of being counted as a network failure.
                        throw e
                    } catch (e: BeamApi.Client4xxException) {
                        BeamApi.logFailure("postPair", e)
                        BeamState.pairError.value =
                            "Server rejected pair request (HTTP ${e.code})"
                        // A 4xx is not counted as an attempt, so it never raises the "cannot reach
                        // server" message; it retries at a fixed one-minute pace instead.
                        delay(60_000)
                    } catch (e: Throwable) {
                        BeamApi.logFailure("postPair", e)
                        attempts += 1
                        BeamState.pairAttempts.value = attempts
                        BeamState.pairError.value =
                            if (attempts >= 3) "Cannot reach server — check Wi-Fi and try again"
                            else null
                        val cap = 30_000L
                        // Backoff doubles per failure and stops growing after the fourth: 4s, 8s,
                        // 16s, then 30s (the cap) from attempt 4 onward, since 2s × 16 = 32s
                        // exceeds it.
                        val backoff = minOf(cap, 2_000L * (1L shl minOf(attempts, 4)))
                        delay(backoff)
                    }
                }
                // Reached only when the coroutine stopped being active before any pair succeeded.
                if (pair == null) return@launch

                BeamState.pairingCode.value = pair.pairing_code
                BeamState.deviceId.value = pair.device_id
                prefs.deviceId = pair.device_id

                // Poll the claim endpoint until the user enters pairing_code, or until
                // pairing_code expires (server returns 410 GONE / our client defends by
                // parsing pairing_expires_at).
                val claimPollExpiryMs = parseIso8601Millis(pair.pairing_expires_at)
                // A pairing response without a code cannot be claimed, so pairing ends here and
                // the phase stays PAIRING until startPairing is called again.
                val code = pair.pairing_code ?: return@launch
                while (isActive) {
                    delay(5_000)
                    // The expiry check runs before each claim, so a code is used at most about
                    // five seconds past its expiry. With no parseable expiry, only a 410 from
                    // postClaim restarts pairing.
                    if (claimPollExpiryMs != null && System.currentTimeMillis() >= claimPollExpiryMs) {
                        // Code expired; restart the outer flow with a fresh code.
                        Log.i(TAG, "pairing_code expired, requesting fresh code")
                        BeamState.pairingCode.value = null
                        // Jumping to the outer label requests a new pair and resets the attempt
                        // counter for that round.
                        continue@pairing
                    }
                    try {
                        val claim = api.postClaim(pair.device_id, code)
                        // A null claim means not yet claimed; the loop keeps polling every five
                        // seconds.
                        if (claim != null) {
                            onClaimed(claim)
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: BeamApi.Client4xxException) {
                        // 410 GONE means the code is dead server-side; re-pair on it.
                        if (e.code == 410) {
                            Log.i(TAG, "postClaim: 410 GONE, re-pairing")
                            BeamState.pairingCode.value = null
                            continue@pairing
                        }
                        // Other 4xx and all non-HTTP failures are logged and polling continues
                        // with the same code.
                        BeamApi.logFailure("postClaim", e)
                    } catch (e: Throwable) {
                        BeamApi.logFailure("postClaim", e)
                    }
                }
            }
        }
    }

    private fun parseIso8601Millis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
    }

    fun onClaimed(response: ClaimResponse) {
        val prevStoreId = prefs.storeId
        // A store change is only logged; the credentials below are overwritten regardless.
        if (prevStoreId != null && response.store_id != null && prevStoreId != response.store_id) {
            Log.w(TAG, "onClaimed: store change ${prevStoreId.take(8)} → ${response.store_id.take(8)}")
        }
        prefs.deviceId = response.device_id
        prefs.authToken = response.auth_token
        prefs.friendlyName = response.friendly_name
        prefs.storeId = response.store_id
        prefs.storeName = response.store_name

        BeamState.deviceId.value = response.device_id
        BeamState.authToken.value = response.auth_token
        BeamState.friendlyName.value = response.friendly_name
        BeamState.storeName.value = response.store_name
        BeamState.pairingCode.value = null
        BeamState.pairError.value = null
        // Phase moves to PLAYING only after prefs and state both hold the new credentials.
        BeamState.phase.value = BeamState.Phase.PLAYING
    }

    /**
     * Auth-expired handler — wipes persisted credentials and transitions back to PAIRING.
     * Called from [poll] and [fetchManifestIfChanged] when an AuthExpiredException is caught.
     */
    private fun handleAuthExpired(where: String) {
        Log.w(TAG, "auth expired at $where — wiping credentials + re-pairing")
        // Persisted credentials are cleared first so any later poll sees no token and returns
        // early.
        prefs.forgetDevice()
        BeamState.deviceId.value = null
        BeamState.authToken.value = null
        BeamState.friendlyName.value = null
        BeamState.storeName.value = null
        BeamState.currentSlides.clear()
        BeamState.currentPlaylistId.value = null
        BeamState.currentPlaylistVersion.value = null
        // startPairing cancels any pairing coroutine already running, so repeated auth failures do
        // not stack pairing loops.
        startPairing()
    }

    suspend fun poll(): PollResponse? {
        // Without a token the device is unpaired and no request is sent.
        val token = prefs.authToken ?: return null
        val req = PollRequest(
            current_playlist_version = BeamState.currentPlaylistVersion.value,
            current_slide_id = BeamState.currentSlideId.value,
            app_version_code = BuildConfig.VERSION_CODE,
            storage_free_mb = storageFreeMb(),
            screen_orientation = currentScreenOrientation(),
            uptime_ms = SystemClock.elapsedRealtime(),
            boot_to_first_slide_ms = prefs.bootToFirstSlideMs,
            installed_apk_version_code = prefs.pendingInstalledApkVersionCode,
        )
        return try {
            val resp = api.postPoll(req, token)

            // Only clear the one-shot reports after the server has acknowledged the poll,
            // so a failed poll doesn't lose them.
            if (prefs.bootToFirstSlideMs != null) prefs.bootToFirstSlideMs = null
            // Cleared only after postPoll returned; if it throws, both values are sent again on
            // the next poll.
            if (prefs.pendingInstalledApkVersionCode != null) prefs.pendingInstalledApkVersionCode = null

            BeamState.lastPollAtMs.value = System.currentTimeMillis()
            resp.config?.let { cfg ->
                BeamState.pollIntervalSeconds.value          = cfg.poll_interval_seconds
                BeamState.blackoutStart.value                = cfg.blackout_hours_start
                BeamState.blackoutEnd.value                  = cfg.blackout_hours_end
                // Unrecognised orientation strings are ignored and the previous value stays.
                cfg.orientation?.takeIf { it == "landscape" || it == "portrait" }?.let {
                    BeamState.orientation.value = it
                }
                // Persist forced state — when true, rotation is locked to BeamState.orientation.
                BeamState.orientationForced.value            = cfg.orientation_forced
                // Auto-rotate-compensation degrees; only 90 or 270 are applied.
                cfg.rotation_degrees?.takeIf { it == 90 || it == 270 }?.let {
                    BeamState.rotationDegrees.value = it
                }
            }
            // Null values leave the previously pushed OTA state untouched.
            resp.latest_apk_version_code?.let { BeamState.latestApkVersionCode.value = it }
            resp.latest_apk_url?.let { BeamState.latestApkUrl.value = it }

            // OTA: stage the announced APK, then install it right away if we're inside the
            // blackout window. A failure in either step is logged and the poll still succeeds.
            runCatching {
                OtaInstaller.maybeDownloadAndStage(
                    ctx = context,
                    latestVersionCode = resp.latest_apk_version_code,
                    apkUrl            = resp.latest_apk_url,
                    expectedSha256Hex = resp.latest_apk_sha256,
                    expectedSizeBytes = resp.latest_apk_size,
                )
                // Install runs after staging so an APK staged in this same poll can be installed
                // in the same blackout window.
                OtaInstaller.maybeInstallIfInBlackout(
                    ctx = context,
                    blackoutStart = resp.config?.blackout_hours_start,
                    blackoutEnd = resp.config?.blackout_hours_end,
                )
            }.onFailure { BeamApi.logFailure("ota", it) }

            resp
        } catch (e: BeamApi.AuthExpiredException) {
            BeamApi.logFailure("poll", e)
            // Returns null after resetting to pairing, so callers treat this like any failed poll.
            handleAuthExpired("poll")
            null
        } catch (e: Throwable) {
            BeamApi.logFailure("poll", e)
            null
        }
    }

    suspend fun fetchManifestIfChanged(pollResponse: PollResponse) {
        val token = prefs.authToken ?: return
        // The URL itself is not used here; it only gates whether a manifest is expected.
        pollResponse.playlist_manifest_url ?: return
        val playlistId = pollResponse.playlist_id ?: return
        val newVersion = pollResponse.playlist_version ?: return
        val previousVersion = BeamState.currentPlaylistVersion.value
        // Captured before the fetch overwrites the current playlist id, so position is kept only
        // within the same playlist.
        val samePlaylist = BeamState.currentPlaylistId.value == playlistId
        try {
            val manifest = api.getManifest(playlistId, newVersion, token)

            // Apply newly-fetched slides immediately at the current index instead of
            // resetting to slide 0. If the current slide_id is still in the new playlist, preserve
            // position by finding the new index of that slide_id.
            BeamState.currentPlaylistId.value = manifest.playlist_id
            BeamState.currentPlaylistVersion.value = manifest.version
            val freshSlides = manifest.items.sortedBy { it.sort_order }
            val currentSlideId = BeamState.currentSlideId.value
            val targetIdx = if (samePlaylist && currentSlideId != null) {
                // indexOfFirst yields -1 when the slide was removed; the clamp below turns that
                // into 0.
                freshSlides.indexOfFirst { it.id == currentSlideId }
            } else 0
            // Update the in-memory list; PlayerScreen observes via snapshot list.
            BeamState.currentSlides.clear()
            BeamState.currentSlides.addAll(freshSlides)
            // Clamps to a valid index; for an empty list the upper bound is coerced to 0, so the
            // index becomes 0. Example: 3 slides and index -1 gives 0, index 5 gives 2.
            BeamState.currentSlideIndex.value = targetIdx.coerceIn(0, (freshSlides.size - 1).coerceAtLeast(0))
            // Null when the new list is empty, so the next fetch falls back to index 0.
            BeamState.currentSlideId.value = freshSlides.getOrNull(BeamState.currentSlideIndex.value)?.id
            // Equal versions mean the same playlist version was fetched again, logged as a URL
            // refresh.
            val reason = if (previousVersion != newVersion) "v$previousVersion→v$newVersion" else "url-refresh"
            Log.i(TAG, "manifest updated: ${freshSlides.size} items ($reason, keeping slide idx=${BeamState.currentSlideIndex.value})")
        } catch (e: BeamApi.AuthExpiredException) {
            BeamApi.logFailure("getManifest", e)
            handleAuthExpired("getManifest")
        } catch (e: Throwable) {
            BeamApi.logFailure("getManifest", e)
        }
    }

    // ============================================================
    //   Internals
    // ============================================================

    /** Current screen orientation as reported to the server: "portrait" or "landscape". */
    private fun currentScreenOrientation(): String {
        val cfg = context.resources.configuration
        return if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            "portrait"
        } else "landscape"
    }

    private fun buildPairRequest(): PairRequest {
        val dm = context.resources.displayMetrics
        // Send ANDROID_ID so the server can recognise a tablet across re-pairs.
        val androidId = try {
            // getString may return null; the request then carries no android_id.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        } catch (t: Throwable) {
            // Never crash on identity probing — fall through to null.
            null
        }
        return PairRequest(
            hardware_model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            android_version = Build.VERSION.RELEASE ?: "unknown",
            screen_width_px = dm.widthPixels,
            screen_height_px = dm.heightPixels,
            app_version_code = BuildConfig.VERSION_CODE,
            android_id = androidId,
        )
    }

    /**
     * Any StatFs failure is reported as 0 MB free rather than failing the poll. Example:
     * 1,610,612,736 available bytes gives 1536.
     */
    private fun storageFreeMb(): Int = runCatching {
        val path = context.filesDir.absolutePath
        val stat = StatFs(path)
        (stat.availableBytes / (1024 * 1024)).toInt()
    }.getOrDefault(0)
}
