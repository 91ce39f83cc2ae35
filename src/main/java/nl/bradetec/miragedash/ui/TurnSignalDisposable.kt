package nl.bradetec.miragedash.ui

import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable wrapper for turn-signal audio/TTS resources.
 */
class TurnSignalDisposable(
    private val toneGen: ToneGenerator?,
    private val tts: TextToSpeech
) : DisposableEffectResult {
    /**
     * The tone generator is optional, but the TTS engine is always shut down.
     */
    override fun dispose() {
        toneGen?.release()
        tts.shutdown()
    }
}
