/*
 * Releases whatever recorder the state holds when the effect is disposed. Nothing happens on null,
 * and any exception from release is swallowed.
 */
package industries.nowik.auri

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ChatPageRecorderDisposable(
    private val recorderState: MutableState<MediaRecorder?>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { chatPageRecorder(recorderState)?.release() }
    }
}
