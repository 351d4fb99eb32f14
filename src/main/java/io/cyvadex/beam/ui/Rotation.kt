package io.cyvadex.beam.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import io.cyvadex.beam.data.BeamState
import kotlinx.coroutines.delay

/**
 * Rotation applied to the content: the manual override when set, else the server's rotation for
 * a forced portrait orientation, else 0.
 */
fun currentRotationDegrees(): Int =
    BeamState.rotationOverride.value
        ?: if (BeamState.orientationForced.value && BeamState.orientation.value == "portrait") {
            BeamState.rotationDegrees.value
        } else 0

/**
 * The rotation layer: lays [content] out rotated by [currentRotationDegrees] and, after a change
 * from the remote, shows the new rotation until [BeamState.rotationHintUntilMs].
 */
@Composable
fun RotatableApp(content: @Composable () -> Unit) {
    val degrees = currentRotationDegrees()
    val hintUntilMs by BeamState.rotationHintUntilMs
    var showHint by remember(hintUntilMs) { mutableStateOf(SystemClock.elapsedRealtime() < hintUntilMs) }
    LaunchedEffect(hintUntilMs) {
        delay(hintUntilMs - SystemClock.elapsedRealtime())
        showHint = false
    }
    Box(modifier = Modifier.fillMaxSize()) {
        RotatedForMount(degrees, content)
        if (showHint) {
            Text(
                text = "Rotation: $degrees°",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 32.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            )
        }
    }
}

/**
 * Rotates [content] by [degrees] about the centre. For 90 and 270 the content is measured with
 * width and height swapped, so once turned it fills the landscape window.
 */
@Composable
fun RotatedForMount(degrees: Int, content: @Composable () -> Unit) {
    val swap = degrees == 90 || degrees == 270
    Box(
        modifier = Modifier.fillMaxSize().layout { measurable, constraints ->
            val w = constraints.maxWidth
            val h = constraints.maxHeight
            val placeable = measurable.measure(if (swap) Constraints.fixed(h, w) else Constraints.fixed(w, h))
            layout(w, h) {
                placeable.placeWithLayer((w - placeable.width) / 2, (h - placeable.height) / 2) {
                    rotationZ = degrees.toFloat()
                }
            }
        },
    ) {
        content()
    }
}
