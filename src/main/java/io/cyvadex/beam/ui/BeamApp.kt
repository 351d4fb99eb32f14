/*
 * Root composable that fills the screen with black and picks the pairing or player screen from the
 * shared phase, drawing the diagnostic screen on top when asked.
 */
package io.cyvadex.beam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.cyvadex.beam.data.BeamPrefs
import io.cyvadex.beam.data.BeamState
import io.cyvadex.beam.ui.diag.DiagnosticScreen
import io.cyvadex.beam.ui.pair.PairScreen
import io.cyvadex.beam.ui.player.PlayerScreen

@Composable
fun BeamApp(
    prefs: BeamPrefs,
    showDiagnostic: Boolean,
    onDismissDiagnostic: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        when (BeamState.phase.value) {
            BeamState.Phase.BOOT -> { /* nothing is drawn while booting */ }
            BeamState.Phase.PAIRING -> PairScreen(prefs = prefs)
            BeamState.Phase.PLAYING -> PlayerScreen(prefs = prefs)
        }
        // Because it is declared after the phase screen inside the same Box, the diagnostic screen
        // stacks above it; all three screens get the same prefs.
        if (showDiagnostic) {
            DiagnosticScreen(prefs = prefs, onDismiss = onDismissDiagnostic)
        }
    }
}
