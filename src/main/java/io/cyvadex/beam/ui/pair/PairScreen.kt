/*
 * Shows the TV pairing screen. On first composition it asks the repository for a pairing code if
 * shared state holds none. It then shows one of four panels, chosen from the network status, the
 * pairing error and the pairing code. The code and error are observable state in BeamState, so the
 * screen recomposes whenever they change. Network status comes from a local loop that checks every
 * three seconds. Below the panel sit a label built from the configured backend base URL and a
 * version footer.
 */
package io.cyvadex.beam.ui.pair

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.cyvadex.beam.BuildConfig
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamRepository
import io.cyvadex.beam.data.BeamState
import kotlinx.coroutines.delay

@Composable
fun PairScreen(prefs: BeamPrefs) {
    val context = LocalContext.current
    // The `by` delegates read the observable state, so any change to the code or error recomposes
    // the screen.
    val pairingCode by BeamState.pairingCode
    val pairError by BeamState.pairError
    val baseUrl = prefs.backendBaseUrl

    // Request a pairing code if none has been issued yet.
    LaunchedEffect(Unit) {
        Log.i("Beam.PairScreen", "PairScreen composed; existing code=${BeamState.pairingCode.value}")
        // This reads the state object directly at the moment the effect starts. Because the effect
        // is keyed on Unit, the check runs once each time the screen enters composition, so an
        // already issued code is kept rather than re-requested.
        if (BeamState.pairingCode.value == null) {
            BeamRepository.get(context).startPairing()
        }
    }

    // Reflect Wi-Fi down → no-network panel (poll every 3s).
    val networkOk by rememberNetworkState(context)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(64.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "BEAM",
                fontSize = 24.sp,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(Modifier.height(48.dp))
            Text(
                text = "Enter this code in Meridian back-office",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(32.dp))
            // Branch order sets priority: losing the network hides everything else, even an issued
            // code. An error shows only while there is no code, so a code that arrives after an
            // error replaces the error panel.
            when {
                !networkOk -> NoNetworkPanel()
                // The `!!` is needed because delegated properties cannot be smart-cast after the
                // null check; the branch condition already guarantees a value.
                pairingCode == null && pairError != null -> ErrorPanel(pairError!!)
                pairingCode == null -> RequestingCodePlaceholder()
                else -> CodeChip(pairingCode!!)
            }
            Spacer(Modifier.height(32.dp))
            Text(
                text = backendUrlLabel(baseUrl),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // The checking row appears only once a code is on screen, never while the code is
            // being requested or has failed.
            if (pairingCode != null) CheckingRow()
            Spacer(Modifier.height(48.dp))
            Text(
                text = "Beam ${BuildConfig.VERSION_NAME} • Long-press OK (or triple-tap OK) for diagnostics",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f)
            )
        }
    }
}

/**
 * The input is trimmed and trailing slashes are removed before matching. The staging substring is
 * tested first because any string containing it also contains the production substring, so
 * swapping these branches would label staging as production. Any other http or https base gets a "
 * (dev)" suffix, and anything without a scheme is shown exactly as trimmed.
 */
private fun backendUrlLabel(base: String): String {
    val clean = base.trim().trimEnd('/')
    return when {
        clean.contains("staging-backoffice") ->
            "staging-backoffice.meridian.example/#/beam/devices → Pair a TV"
        clean.contains("backoffice.meridian.example") ->
            "backoffice.meridian.example/#/beam/devices → Pair a TV"
        clean.startsWith("http://") || clean.startsWith("https://") -> "$clean (dev)"
        else -> clean
    }
}

@Composable
private fun rememberNetworkState(context: Context): State<Boolean> {
    // The state starts as true, so the first frames show the normal panels rather than a "No
    // internet" panel before the first check has run.
    val state = remember { mutableStateOf(true) }
    // The infinite loop ends only when this composable leaves composition, which cancels the
    // effect's coroutine at the delay suspension point.
    LaunchedEffect(Unit) {
        while (true) {
            state.value = hasInternet(context)
            delay(3_000)
        }
    }
    return state
}

/**
 * A missing ConnectivityManager counts as online, so the screen is never blocked by it. No active
 * network, or no capabilities for it, counts as offline. Otherwise the result is whether the
 * network declares internet capability, not whether traffic has been proven to get through.
 */
private fun hasInternet(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true
    val active = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(active) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

@Composable
private fun NoNetworkPanel() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "No internet",
            style = MaterialTheme.typography.headlineSmall,
            color = Color(0xFFF87171)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Connect this TV to Wi-Fi in the system settings, then return to Beam.",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.6f),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ErrorPanel(error: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "Trouble reaching Meridian",
            style = MaterialTheme.typography.headlineSmall,
            color = Color(0xFFFBBF24)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = error,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.6f),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Monospace keeps every character of the code the same width. The explicit fontSize and fontFamily
 * override those parts of the displayLarge style.
 */
@Composable
private fun CodeChip(code: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1E2A33))
            .padding(PaddingValues(horizontal = 64.dp, vertical = 32.dp))
    ) {
        Text(
            text = code,
            fontSize = 120.sp,
            fontFamily = FontFamily.Monospace,
            color = Color.White,
            style = MaterialTheme.typography.displayLarge
        )
    }
}

/**
 * Shown while no code and no error exist, including the time between the launch request and its
 * first result.
 */
@Composable
private fun RequestingCodePlaceholder() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            strokeWidth = 3.dp,
            color = Color.White.copy(alpha = 0.7f)
        )
        Text(
            text = "Requesting pairing code…",
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}

/**
 * Only a spinner and a fixed label; the interval in the text is not driven by any timer in this
 * screen.
 */
@Composable
private fun CheckingRow() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
        )
        Text(
            text = "Checking every 5s…",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
        )
    }
}
