/*
 * End-to-end tests for over-the-air updates against a local Backend. A small byte payload stands
 * in as the APK, and its SHA-256 is computed here. Installer results are simulated with
 * answerInstaller. The tests cover the path from the poll that announces an update to staging,
 * installing and reporting, plus rejected downloads, builds that are not newer, and staged APKs
 * that wait outside the window.
 */
package io.cyvadex.beam

import android.content.pm.PackageInstaller
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.work.OtaInstaller
import java.io.File
import java.security.MessageDigest
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: over-the-air update, from the poll that announces it to the installer's answer. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val backend = Backend()
    private val apk = "not really an apk".toByteArray()
    /**
     * Hashed in the same lowercase two-digit hex form that OtaInstaller compares against.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val installer get() = appContext.packageManager.packageInstaller

    @Before fun setUp() = resetApp()
    @After fun tearDown() = backend.close()

    /** A blackout window that holds now and wraps past midnight. */
    private fun windowAroundNow(): String {
        val now = LocalTime.now()
        // Replaces the blackout bounds with now−1h as the start and now−2h as the end, so the
        // window wraps and covers all but that one hour. At 10:30 it becomes 09:30–08:30, and
        // 10:30 ≥ 09:30 is inside.
        return CONFIG.replace("02:00", "%tR".format(now.minusHours(1))).replace("04:00", "%tR".format(now.minusHours(2)))
    }

    @Test fun announcedApkIsCheckedStagedInstalledInTheBlackoutAndReported() {
        val prefs = pairedPrefs(backend.url)
        backend.answer("/files/beam-13.apk", String(apk))
        backend.answer("/api/beam/poll", pollJson(config = windowAroundNow(), extra = ""","latest_apk_version_code":13,
            "latest_apk_url":"${backend.url}/files/beam-13.apk","latest_apk_sha256":"$sha","latest_apk_size":${apk.size}"""))
        // One poll is expected to both download and stage the APK and hand it to the installer,
        // since the window holds now.
        runBlocking { BeamRepository.get(appContext).poll() }

        assertEquals(13, BeamState.pendingApk.value!!.versionCode)
        assertTrue(File(BeamState.pendingApk.value!!.filePath).readBytes().contentEquals(apk))
        assertEquals(1, installer.allSessions.size)
        assertEquals(13, prefs.pendingInstalledApkVersionCode)

        // Each installer answer is checked in turn. Pending user action starts the confirm
        // activity, failure reports its status, and only success clears the staged APK.
        answerInstaller(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("install: waiting for user confirmation", BeamState.lastOtaStatus.value)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(appContext as android.app.Application).nextStartedActivity.action)
        answerInstaller(PackageInstaller.STATUS_FAILURE)
        assertEquals("install status 1: status 1", BeamState.lastOtaStatus.value)
        answerInstaller(PackageInstaller.STATUS_SUCCESS)
        assertNull(BeamState.pendingApk.value)

        // The next poll must carry the installed version 13 and then clear the version kept in
        // prefs.
        backend.answer("/api/beam/poll", pollJson())
        runBlocking { BeamRepository.get(appContext).poll() }
        assertTrue(""""installed_apk_version_code":13""" in backend.bodies("/api/beam/poll").last())
        assertNull(BeamPrefs(appContext).pendingInstalledApkVersionCode)
    }

    @Test fun apkWithTheWrongSizeOrHashIsDeleted() = runBlocking {
        backend.answer("/a.apk", String(apk))
        // A size one byte larger than the payload makes the size check fail first.
        OtaInstaller.maybeDownloadAndStage(appContext, 13, "${backend.url}/a.apk", sha, apk.size + 1L)
        assertTrue(BeamState.lastOtaStatus.value!!.contains("rejected: size"))
        // Prefixing "00" and keeping 64 characters drops the last two hex digits. The hash keeps
        // its length but no longer matches.
        OtaInstaller.maybeDownloadAndStage(appContext, 13, "${backend.url}/a.apk", "00$sha".take(64), null)
        assertEquals("download v13 rejected: sha256 mismatch", BeamState.lastOtaStatus.value)
        assertNull(BeamState.pendingApk.value)
        // Both rejected downloads must leave no .apk file behind.
        assertTrue(appContext.filesDir.listFiles()!!.none { it.name.endsWith(".apk") })
    }

    @Test fun apkNotNewerThanThisBuildIsLeftAlone() = runBlocking {
        // The test relies on 12 not exceeding this build's version code, so no request is made and
        // no status is set.
        OtaInstaller.maybeDownloadAndStage(appContext, 12, "${backend.url}/a.apk", null, null)
        assertTrue(backend.requests.isEmpty())
        assertNull(BeamState.lastOtaStatus.value)
    }

    @Test fun stagedApkWaitsOutsideTheBlackoutWindow() {
        BeamState.pendingApk.value = BeamState.PendingApk(13, File(appContext.filesDir, "x.apk").apply { writeBytes(apk) }.path)
        val now = LocalTime.now()
        // The window runs from now+1h to now−22h, which is now+2h. At 10:00 that is 11:00–12:00,
        // so now is outside and no session is created.
        OtaInstaller.maybeInstallIfInBlackout(appContext, "%tR".format(now.plusHours(1)), "%tR".format(now.minusHours(22)))
        assertTrue(installer.allSessions.isEmpty())
    }
}
