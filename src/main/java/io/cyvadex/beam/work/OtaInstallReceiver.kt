package io.cyvadex.beam.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import io.cyvadex.beam.data.BeamState

/**
 * Receives the result of a `PackageInstaller` commit and surfaces it to
 * logcat and to [BeamState].
 *
 * Three intent shapes:
 *  - `STATUS_PENDING_USER_ACTION`: the installer wraps the user-confirmation
 *    activity in `EXTRA_INTENT`; we launch it so the user gets the system
 *    install dialog.
 *  - `STATUS_SUCCESS`: package now installed; mark success and clear the
 *    pending APK.
 *  - any other status: failure — surface `EXTRA_STATUS_MESSAGE` to logs
 *    and state.
 */
class OtaInstallReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A missing status reads as -1, which matches no branch and is reported as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Launch the user confirmation. PackageInstaller fills
                // EXTRA_INTENT with the user-facing activity. A receiver
                // context has no task, so FLAG_ACTIVITY_NEW_TASK is needed.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A missing confirmation intent is ignored silently, leaving the previous status
                // in place.
                if (confirm != null) {
                    // Assignment replaces any flags the installer set instead of adding to them.
                    confirm.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Launch failures are caught so the receiver never crashes and the failure
                    // still reaches the status text.
                    try {
                        context.startActivity(confirm)
                        BeamState.lastOtaStatus.value = "install: waiting for user confirmation"
                    } catch (t: Throwable) {
                        Log.w(TAG, "confirm launch failed: ${t.message}")
                        BeamState.lastOtaStatus.value = "install confirm failed: ${t.message}"
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                BeamState.lastOtaStatus.value = "install success"
                // The pending APK is cleared only on success, so a failed or cancelled install
                // keeps it.
                BeamState.pendingApk.value = null
            }
            else -> {
                Log.w(TAG, "install status $status: $message")
                // The message may be null and is then shown as the text "null".
                BeamState.lastOtaStatus.value = "install status $status: $message"
            }
        }
    }

    companion object {
        private const val TAG = "Beam.OTA.Recv"
        /**
         * Public so the code that builds the commit callback can use the same action string.
         */
        const val ACTION_INSTALL_COMPLETE = "io.cyvadex.beam.OTA_INSTALL_COMPLETE"
    }
}
