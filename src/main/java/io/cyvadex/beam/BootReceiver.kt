/*
 * Logs the action of any broadcast it receives and starts MainActivity. The action is not checked,
 * so every intent routed here launches the activity.
 */
package io.cyvadex.beam

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Brings the player to the foreground when a boot broadcast arrives.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Boot received: ${intent.action}")
        val launch = Intent(context, MainActivity::class.java).apply {
            // A receiver's context is not an Activity, so starting an activity from it needs
            // NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(launch)
    }

    companion object {
        private const val TAG = "Beam.Boot"
    }
}
