/*
 * Application subclass that publishes itself through a static holder in onCreate, logs the build
 * version and code, and hands WorkManager a default configuration.
 */
package io.cyvadex.beam

import android.app.Application
import android.util.Log
import androidx.work.Configuration

class BeamApplication : Application(), Configuration.Provider {
    // WorkManager initialises on demand from this configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before onCreate runs throws
        // UninitializedPropertyAccessException.
        instance = this
        Log.i(TAG, "Beam ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE}) starting")
    }

    companion object {
        private const val TAG = "Beam"
        lateinit var instance: BeamApplication
            private set
    }
}
