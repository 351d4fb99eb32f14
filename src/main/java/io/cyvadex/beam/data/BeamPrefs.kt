/*
 * Stores pairing identity and device settings in a private SharedPreferences file, exposed as
 * typed properties. String fields map straight to keys, and the backend URL falls back to a
 * built-in default. Three optional integers store -1 when no value is set and read back as null.
 * Every setter writes with apply(), which updates the in-memory copy at once and saves to disk in
 * the background.
 */
package io.cyvadex.beam.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain SharedPreferences persistence for pairing credentials and device settings.
 */
class BeamPrefs(context: Context) {
    /**
     * Holding the application context keeps a passed-in Activity from being retained by this
     * object.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Assigning null makes putString drop the key, so the getter then returns null.
     */
    var deviceId: String? get() = prefs.getString(KEY_DEVICE_ID, null); set(v) = prefs.edit().putString(KEY_DEVICE_ID, v).apply()
    var authToken: String? get() = prefs.getString(KEY_AUTH_TOKEN, null); set(v) = prefs.edit().putString(KEY_AUTH_TOKEN, v).apply()
    var friendlyName: String? get() = prefs.getString(KEY_FRIENDLY_NAME, null); set(v) = prefs.edit().putString(KEY_FRIENDLY_NAME, v).apply()
    var storeId: String? get() = prefs.getString(KEY_STORE_ID, null); set(v) = prefs.edit().putString(KEY_STORE_ID, v).apply()
    var storeName: String? get() = prefs.getString(KEY_STORE_NAME, null); set(v) = prefs.edit().putString(KEY_STORE_NAME, v).apply()

    /**
     * Returns DEFAULT_BACKEND when the key is absent or getString yields null.
     */
    var backendBaseUrl: String
        get() = prefs.getString(KEY_BACKEND, DEFAULT_BACKEND) ?: DEFAULT_BACKEND
        set(v) = prefs.edit().putString(KEY_BACKEND, v).apply()

    /** Boot-to-first-slide time in milliseconds; null when unset. */
    var bootToFirstSlideMs: Int?
        get() = prefs.getInt(KEY_BOOT_FIRST_SLIDE_MS, -1).takeIf { it > 0 }
        set(v) {
            with(prefs.edit()) {
                // Only positive values read back, so storing 0 or a negative such as -5 reads as
                // null.
                if (v == null) remove(KEY_BOOT_FIRST_SLIDE_MS) else putInt(KEY_BOOT_FIRST_SLIDE_MS, v)
                apply()
            }
        }

    /** Version code of an APK handed to the installer; null when none is pending. */
    var pendingInstalledApkVersionCode: Int?
        get() = prefs.getInt(KEY_PENDING_INSTALL_CODE, -1).takeIf { it > 0 }
        set(v) {
            with(prefs.edit()) {
                // Same positive-only rule as the boot timing, so version code 0 reads back as
                // null.
                if (v == null) remove(KEY_PENDING_INSTALL_CODE) else putInt(KEY_PENDING_INSTALL_CODE, v)
                apply()
            }
        }

    /** Locally persisted rotation override in degrees. Null = no override. */
    var rotationOverrideDegrees: Int?
        get() = prefs.getInt(KEY_ROTATION_OVERRIDE, -1).takeIf { it >= 0 }
        set(v) {
            with(prefs.edit()) {
                // This getter keeps values >= 0, so 0 degrees is a real override while -90 reads
                // back as null.
                if (v == null) remove(KEY_ROTATION_OVERRIDE) else putInt(KEY_ROTATION_OVERRIDE, v)
                apply()
            }
        }

    /**
     * Both values must be non-blank, so a stored id with a blank token counts as unpaired.
     */
    val isPaired: Boolean
        get() = !deviceId.isNullOrBlank() && !authToken.isNullOrBlank()

    /**
     * Removes the five identity keys in one commit. The backend URL, boot timing, pending install
     * and rotation override are kept.
     */
    fun forgetDevice() {
        prefs.edit()
            .remove(KEY_DEVICE_ID)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_FRIENDLY_NAME)
            .remove(KEY_STORE_ID)
            .remove(KEY_STORE_NAME)
            .apply()
    }

    companion object {
        private const val FILE = "beam_prefs"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_FRIENDLY_NAME = "friendly_name"
        private const val KEY_STORE_ID = "store_id"
        private const val KEY_STORE_NAME = "store_name"
        private const val KEY_BACKEND = "backend_base_url"
        private const val KEY_BOOT_FIRST_SLIDE_MS = "boot_to_first_slide_ms"
        private const val KEY_PENDING_INSTALL_CODE = "pending_installed_apk_version"
        private const val KEY_ROTATION_OVERRIDE = "rotation_override_degrees"

        /** Default backend base URL. */
        private const val DEFAULT_BACKEND = "https://backend.example/admin-server"
    }
}
