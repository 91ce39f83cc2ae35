package nl.bradetec.miragedash.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMuted

@Composable
private fun TurnSignalClick(leftOn: Boolean, rightOn: Boolean) {
    val context = LocalContext.current
    // Construction can throw when no audio resources are free; null then means blinks stay silent
    // instead of crashing.
    val toneGen = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }.getOrNull() }
    val ttsReady = remember { mutableStateOf(false) }
    val tts = remember {
        TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) ttsReady.value = true
        }.also { it.language = Locale.US }
    }
    var lastSpokenLeftMs by remember { mutableLongStateOf(0L) }
    var lastSpokenRightMs by remember { mutableLongStateOf(0L) }

    // Releases the tone player and speech engine when this leaves composition.
    DisposableEffect(Unit) {
        onDispose { toneGen?.release(); tts.shutdown() }
    }

    // Beep on each blink; speak at most once every 4 seconds per side
    LaunchedEffect(leftOn) {
        // Keyed on leftOn, so this reruns only on a change: each off-to-on edge beeps once.
        if (leftOn) {
            toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
            val now = System.currentTimeMillis()
            // Starting at 0 makes the first blink always speak. Example: if speech ran at 10,000
            // ms, a blink at 13,500 stays silent and one at 14,001 speaks.
            if (ttsReady.value && now - lastSpokenLeftMs > 4_000L) {
                lastSpokenLeftMs = now
                // QUEUE_FLUSH cuts off any phrase still playing, including the other side's.
                tts.speak("turning left", TextToSpeech.QUEUE_FLUSH, null, "left")
            }
        }
    }
    LaunchedEffect(rightOn) {
        if (rightOn) {
            toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
            val now = System.currentTimeMillis()
            if (ttsReady.value && now - lastSpokenRightMs > 4_000L) {
                lastSpokenRightMs = now
                tts.speak("turning right", TextToSpeech.QUEUE_FLUSH, null, "right")
            }
        }
    }
}

@Composable
private fun StatusDot(alive: Boolean) {
    // 50 is a percent of the size, so the 8 dp box becomes a circle.
    Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(if (alive) ok else textMuted))
}
