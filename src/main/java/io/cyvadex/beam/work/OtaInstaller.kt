/*
 * Downloads an announced APK, checks it and stages it, then installs it later inside a blackout
 * window. maybeDownloadAndStage fetches the APK only when its version code is newer than this
 * build and not already staged. It verifies the size and SHA-256 when they are given, and on
 * success records the file in BeamState.pendingApk. maybeInstallIfInBlackout reads that staged
 * entry, so it does nothing until a download has succeeded. It streams the file into a
 * PackageInstaller session, and the installer's answer comes back as a broadcast to
 * OtaInstallReceiver. Both steps report progress through BeamState.lastOtaStatus.
 */
package io.cyvadex.beam.work

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import io.cyvadex.beam.BuildConfig
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Over-the-air update: downloads and checks an announced APK, then hands it to the system
 * installer inside the blackout window. The result arrives at [OtaInstallReceiver].
 */
object OtaInstaller {
    private const val TAG = "Beam.OTA"
    private val client = OkHttpClient()

    /**
     * Downloads the APK into the app's files when [latestVersionCode] is newer than this build and
     * not staged yet, checks its size and SHA-256 when given, and stages it in
     * [BeamState.pendingApk].
     */
    suspend fun maybeDownloadAndStage(
        ctx: Context,
        latestVersionCode: Int?,
        apkUrl: String?,
        expectedSha256Hex: String?,
        expectedSizeBytes: Long?,
    ) {
        if (latestVersionCode == null || apkUrl == null) return
        if (latestVersionCode <= BuildConfig.VERSION_CODE) return
        // Repeated polls that announce the version already staged return here, so the APK is not
        // downloaded again.
        if (BeamState.pendingApk.value?.versionCode == latestVersionCode) return
        withContext(Dispatchers.IO) {
            // The file name carries the version code, so a second download of the same version
            // overwrites the earlier file.
            val file = File(ctx.filesDir, "beam-$latestVersionCode.apk")
            client.newCall(Request.Builder().url(apkUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("apk download: HTTP ${resp.code}")
                file.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
            }
            // The whole file is read into memory for the digest, then written as lowercase hex
            // with two digits per byte, which is the form the tests compute too.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                .joinToString("") { "%02x".format(it) }
            // The size is checked before the hash, and the first failing check is the one
            // reported. A wrong size therefore reads "size …" even if the hash is also wrong. A
            // null expected value skips its check.
            val mismatch = when {
                expectedSizeBytes != null && file.length() != expectedSizeBytes ->
                    "size ${file.length()} != $expectedSizeBytes"
                expectedSha256Hex != null && !sha256.equals(expectedSha256Hex, ignoreCase = true) ->
                    "sha256 mismatch"
                else -> null
            }
            if (mismatch != null) {
                // A rejected file is deleted and pendingApk is left as it was, so an earlier
                // staged version stays staged.
                file.delete()
                Log.w(TAG, "v$latestVersionCode rejected: $mismatch")
                BeamState.lastOtaStatus.value = "download v$latestVersionCode rejected: $mismatch"
            } else {
                BeamState.pendingApk.value = BeamState.PendingApk(latestVersionCode, file.absolutePath)
                BeamState.lastOtaStatus.value = "staged v$latestVersionCode"
            }
        }
    }

    /**
     * Commits the staged APK through a PackageInstaller session when the local time lies inside
     * the blackout window ("HH:mm" bounds; a window may wrap past midnight).
     */
    fun maybeInstallIfInBlackout(ctx: Context, blackoutStart: String?, blackoutEnd: String?) {
        val pending = BeamState.pendingApk.value ?: return
        // Outside the window the staged APK stays pending, and a later call can try again.
        if (!inWindow(LocalTime.now(), blackoutStart, blackoutEnd)) return
        val installer = ctx.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("beam.apk", 0, -1).use { out -> File(pending.filePath).inputStream().use { it.copyTo(out) } }
            val done = Intent(ctx, OtaInstallReceiver::class.java).setAction(OtaInstallReceiver.ACTION_INSTALL_COMPLETE)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast intent.
            val callback = PendingIntent.getBroadcast(
                ctx, sessionId, done, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(callback.intentSender)
        }
        // The version handed to the installer is kept in prefs. OtaTest expects it to be reported
        // as installed_apk_version_code on the next poll and then cleared.
        BeamRepository.get(ctx).prefs.pendingInstalledApkVersionCode = pending.versionCode
        BeamState.lastOtaStatus.value = "install v${pending.versionCode} handed to installer"
    }

    private fun inWindow(now: LocalTime, start: String?, end: String?): Boolean {
        // A null or unparseable bound makes runCatching yield null, so the window is treated as
        // closed and nothing installs.
        val from = runCatching { LocalTime.parse(start) }.getOrNull() ?: return false
        val to = runCatching { LocalTime.parse(end) }.getOrNull() ?: return false
        // The start is inclusive and the end exclusive. For 22:00–02:00, which wraps, 23:30 and
        // 01:00 are inside and 03:00 is not. Equal bounds take the first branch and are never
        // inside.
        return if (from <= to) now >= from && now < to else now >= from || now < to
    }
}
