/*
 * Uploads an audio file for transcription, adds the transcript as a user message prefixed with a
 * microphone sign, and adds each returned question as a reply. It then deletes the file and clears
 * the stored audio file.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CancellationException

suspend fun chatPageTranscribe(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    file: File,
    messages: SnapshotStateList<Pair<Boolean, String>>,
    audioFile: MutableState<File?>
) {
    onBusy(true)
    onError(null)
    try {
        val response = api.transcribe(file, null)
        messages += true to "🎙 ${response.text}"
        response.questions.forEach { messages += false to it.text }
        // Deletion and clearing happen only on success, so after a failure both the file and the
        // state are kept.
        file.delete()
        setChatPageAudioFile(audioFile, null)
    } catch (exception: CancellationException) {
        onBusy(false)
        throw exception
    } catch (exception: Exception) {
        onError(exception.message ?: "Audio konnte nicht verarbeitet werden.")
    }
    onBusy(false)
}
