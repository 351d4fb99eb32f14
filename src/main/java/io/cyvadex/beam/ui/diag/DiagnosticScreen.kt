/*
 * Shows a full-screen diagnostic overlay that reads app, pairing, orientation and OTA values from
 * BeamState and BeamPrefs each time it recomposes. It also lets the user switch the backend. Each
 * preset, and the custom URL field, goes through applyBackend. That function saves the URL, clears
 * pairing state, restarts pairing and closes the overlay. The first preset button takes focus on
 * entry so d-pad navigation works at once. Back or Escape on key-up closes the overlay.
 */
package io.cyvadex.beam.ui.diag

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.cyvadex.beam.BuildConfig
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.ui.currentRotationDegrees

/**
 * Base URLs for the quick-pick preset buttons, listed below in the order local, staging, prod.
 */
private const val LOCAL_MAC = "http://192.168.100.125:3001"
private const val PROD_URL = "https://backoffice.example/admin-server"
private const val STAGING_URL = "https://staging-backoffice.example/admin-server"

/**
 * Diagnostic / settings overlay.
 *
 *   - Every key state variable on one screen.
 *   - A backend URL editor with presets that swaps environments
 *     (and forgets the device so it re-pairs against the new backend).
 *   - A "Forget device + re-pair" button.
 */
@Composable
fun DiagnosticScreen(
    prefs: BeamPrefs,
    onDismiss: () -> Unit,
) {
    val phase by BeamState.phase
    val lastPollAtMs by BeamState.lastPollAtMs
    val friendlyName by BeamState.friendlyName
    val latestApk by BeamState.latestApkVersionCode
    val pendingApk by BeamState.pendingApk
    val lastStatus by BeamState.lastOtaStatus
    val blackoutStart by BeamState.blackoutStart
    val blackoutEnd by BeamState.blackoutEnd
    val context = LocalContext.current

    // The initial value comes from prefs only on first composition. After that, only typing or
    // applyBackend's write-back changes the field.
    var backendUrlEdit by remember { mutableStateOf(prefs.backendBaseUrl) }
    val scrollState = rememberScrollState()
    // Programmatically grab focus on the first interactive element
    // so d-pad / Back are handled right away.
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node, so a failure here is
        // swallowed rather than crashing the overlay.
        runCatching { firstFocus.requestFocus() }
    }
    Box(
        // Dismissal is limited to the Close button and the Back / Escape key.
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F12).copy(alpha = 0.96f))
            .padding(horizontal = 64.dp, vertical = 64.dp)
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && (ev.key == Key.Back || ev.key == Key.Escape)) {
                    onDismiss(); true
                } else false
            },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.verticalScroll(scrollState)) {
            Text("Diagnostic", style = MaterialTheme.typography.headlineLarge, color = Color.White)
            Spacer(Modifier.height(24.dp))

            KV("App version", "${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})")
            KV("Phase", phase.name)
            // Shows only the first 8 characters followed by an ellipsis, or an unpaired marker
            // when there is no ID.
            KV("Device ID", prefs.deviceId?.take(8)?.plus("…") ?: "— unpaired —")
            KV("Friendly name", friendlyName ?: "—")
            // Falls back from the store name to a truncated store ID, then to a dash.
            KV("Store", prefs.storeName ?: prefs.storeId?.let { "(unnamed: ${it.take(8)}…)" } ?: "—")
            KV("Backend", prefs.backendBaseUrl)
            // Integer division truncates: a poll 4,500 ms ago shows "4s ago". A value of 0 means
            // no poll has happened.
            KV("Last poll", if (lastPollAtMs == 0L) "never" else "${(System.currentTimeMillis() - lastPollAtMs) / 1000}s ago")
            Spacer(Modifier.height(24.dp))

            Text("Orientation", style = MaterialTheme.typography.headlineLarge, color = Color.White)
            KV("Server says", "${BeamState.orientation.value}${if (BeamState.orientationForced.value) " (forced)" else " (device's own)"}")
            KV("Server rotation", "${BeamState.rotationDegrees.value}°")
            KV("Manual override", BeamState.rotationOverride.value?.let { "$it°" } ?: "none")
            // Shows the rotation actually in effect, which can differ from the server value when a
            // manual override is set.
            KV("Applied", "${currentRotationDegrees()}°")
            Spacer(Modifier.height(24.dp))

            Text("OTA", style = MaterialTheme.typography.headlineLarge, color = Color.White)
            KV("Installed build", BuildConfig.VERSION_CODE.toString())
            KV("Latest APK", latestApk?.toString() ?: "—")
            KV("Pending download", pendingApk?.let { "v${it.versionCode} → ${it.filePath}" } ?: "—")
            // The window is shown only when both ends are set; if either is null, a dash is shown.
            KV("Blackout window", if (blackoutStart != null && blackoutEnd != null) "$blackoutStart–$blackoutEnd" else "—")
            KV("Last OTA status", lastStatus ?: "—")
            Spacer(Modifier.height(24.dp))

            Text("Backend URL", style = MaterialTheme.typography.headlineLarge, color = Color.White)
            // Quick-pick backend presets.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val presets = listOf(
                    "Local Mac" to LOCAL_MAC,
                    "Staging" to STAGING_URL,
                    "Prod" to PROD_URL,
                )
                // Only index 0 gets firstFocus, so the LaunchedEffect above lands focus on the
                // first preset.
                presets.forEachIndexed { index, (label, url) ->
                    val modifier =
                        if (index == 0) Modifier.focusRequester(firstFocus) else Modifier
                    // The setter lambda lets applyBackend write the cleaned URL back into this
                    // screen's text field state.
                    PresetBackend(label, url, modifier) { applyBackend(prefs, context, onDismiss, { backendUrlEdit = it }, url) }
                }
            }
            OutlinedTextField(
                value = backendUrlEdit,
                onValueChange = { backendUrlEdit = it },
                label = { Text("Or enter custom URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // Applies the typed text through the same path as the presets; blank or
            // whitespace-only input is ignored.
            Button(onClick = {
                applyBackend(prefs, context, onDismiss, { backendUrlEdit = it }, backendUrlEdit)
            }) { Text("Apply URL + forget device") }

            Spacer(Modifier.height(32.dp))
            Button(onClick = onDismiss) { Text("Close") }
            Spacer(Modifier.height(12.dp))
            // Unlike applyBackend, this keeps the backend URL and only forgets the device and sets
            // the phase. It does not clear the other BeamState fields or call startPairing.
            OutlinedButton(onClick = {
                // Clear stored device and go back to pairing.
                prefs.forgetDevice()
                BeamState.phase.value = BeamState.Phase.PAIRING
                onDismiss()
            }) { Text("Forget device + re-pair") }
        }
    }
}

/**
 * Normalizes the URL, then wipes every pairing-related value so the device pairs again against the
 * new backend.
 */
private fun applyBackend(
    prefs: BeamPrefs,
    context: Context,
    onDismiss: () -> Unit,
    setBackendUrlEdit: (String) -> Unit,
    url: String,
) {
    val cleaned = url.trim().trimEnd('/')
    // Returns before touching any state, so an empty entry never replaces the saved URL or unpairs
    // the device.
    if (cleaned.isBlank()) return
    // The URL is saved before startPairing runs below, so pairing reads the new backend from
    // prefs.
    prefs.backendBaseUrl = cleaned
    prefs.forgetDevice()
    // Clears the in-memory copies of identity and auth so that no value from the old backend shows
    // or is sent after the switch.
    BeamState.pairingCode.value = null
    BeamState.deviceId.value = null
    BeamState.authToken.value = null
    BeamState.friendlyName.value = null
    BeamState.currentSlides.clear()
    // The phase is set to PAIRING before pairing starts and before the overlay closes.
    BeamState.phase.value = BeamState.Phase.PAIRING
    setBackendUrlEdit(cleaned)
    BeamRepository.get(context).startPairing()
    onDismiss()
}

@Composable
private fun PresetBackend(label: String, url: String, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The caller's modifier is applied first, so the focusRequester from DiagnosticScreen attaches
    // to this button.
    val border = Modifier
        .then(modifier)
        .fillMaxWidth()
        // Highlight the focused preset with a larger scale and a thicker border.
        .scale(if (focused) 1.03f else 1f)
        .border(
            width = if (focused) 4.dp else 1.dp,
            color = if (focused) Color(0xFF60A5FA) else Color.White.copy(alpha = 0.3f),
            shape = RoundedCornerShape(8.dp),
        )
        .onFocusChanged { focused = it.isFocused }
    OutlinedButton(onClick = onClick, modifier = border) {
        Column(verticalArrangement = Arrangement.Top) {
            Text(label, color = Color.White)
            Text(url, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.55f))
        }
    }
}

@Composable
private fun KV(key: String, value: String) {
    Text("$key:  $value", style = MaterialTheme.typography.bodyMedium, color = Color.White)
}
