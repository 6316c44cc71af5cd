/*
 * Stops any ongoing speech and shuts down the TextToSpeech engine when the effect is disposed.
 */
package industries.nowik.auri

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class TtsDisposable(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        tts.stop()
        tts.shutdown()
    }
}
