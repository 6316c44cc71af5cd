/*
 * Holds a chat transcript in a snapshot list of pairs (mine flag, text), which chatPageSendChat
 * and chatPageTranscribe receive to append to. A voice note uses a MediaRecorder kept in state: a
 * tap checks the microphone permission and asks for it if needed, then records to a fixed cache
 * file. Stopping releases the recorder and sends the file for transcription. While audioFile is
 * set and nothing is recording, the note can be sent again or discarded. A TextToSpeech engine is
 * created per context and read by the speak buttons, and each resource has a DisposableEffect
 * whose disposal object comes from TtsDisposable or ChatPageRecorderDisposable.
 */
package industries.nowik.auri

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * Chat by text and voice: the messages (true = mine), a text field with send, a voice note that is
 * recorded and transcribed, and a speak button on each reply.
 */
@Composable
fun ChatPage(api: AuriApi, onBusy: (Boolean) -> Unit, onError: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not keyed on api, so the transcript survives a token change while the page stays composed;
    // switching tabs drops it.
    val messages = remember { mutableStateListOf<Pair<Boolean, String>>() }
    val draft = remember { mutableStateOf("") }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    // Keyed on context: a new context builds a new engine and disposes the old effect.
    DisposableEffect(context) {
        // The listener reads tts.value rather than engine, and sets German only when
        // initialisation succeeded. It is called after construction returns, by which time the
        // line below has stored the engine.
        val engine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) tts.value?.language = Locale.GERMAN
        }
        tts.value = engine
        TtsDisposable(engine)
    }
    // The key is the state holder, which never changes, so this effect is set up once and disposed
    // only when the page leaves.
    DisposableEffect(recorder) { ChatPageRecorderDisposable(recorder) }
    // QUEUE_FLUSH stops any reply still being read, so tapping another reply switches to it at
    // once. Before the engine is stored, tts.value is null and nothing is spoken.
    val speak: (String) -> Unit = { text -> tts.value?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "auri-reply") }

    fun transcribe(file: File) {
        scope.launch { chatPageTranscribe(onBusy, onError, api, file, messages, audioFile) }
    }

    fun startRecording() {
        // Always the same cache path, so a new recording overwrites the previous note, including
        // one kept for sending again.
        val file = File(context.cacheDir, "auri-walk.m4a")
        try {
            // The calls follow the order MediaRecorder requires: source, format, encoder, output
            // file, prepare, start. The state is assigned only after start returns, so if any step
            // throws, recorder stays null and audioFile keeps its old value.
            recorder.value = MediaRecorder(context).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            setChatPageAudioFile(audioFile, file)
            // A successful start clears earlier errors such as a refused permission.
            onError(null)
        } catch (e: Exception) {
            onError(e.message ?: "Aufnahme konnte nicht gestartet werden.")
        }
    }

    fun stopRecording() {
        // Does nothing when no recording is running.
        val current = chatPageRecorder(recorder) ?: return
        // stop throws when no valid audio was captured. That is ignored, so release still runs,
        // recorder is cleared and the file is sent whatever it holds.
        runCatching { current.stop() }
        current.release()
        recorder.value = null
        audioFile.value?.let(::transcribe)
    }

    // The grant result starts recording directly, without another tap.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else onError("Mikrofonzugriff wurde nicht erteilt.")
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(messages) { (mine, text) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (mine) "Du: $text" else text,
                        Modifier.weight(1f),
                        color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                    // Only replies get a speak button; the user's own lines do not.
                    if (!mine) TextButton(onClick = ChatPageSpeak(speak, text)) { Text("Vorlesen") }
                }
            }
        }
        OutlinedTextField(draft.value, { draft.value = it }, label = { Text("Nachricht") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the trimmed text and passes draft along with it. The button is disabled for
            // blank drafts.
            Button(
                onClick = { scope.launch { chatPageSendChat(onBusy, onError, api, draft.value.trim(), messages, draft) } },
                enabled = draft.value.isNotBlank(),
            ) { Text("Senden") }
            // While recording, only the stop button shows; resend and discard appear only when
            // idle and a file is kept.
            if (chatPageRecorder(recorder) != null) {
                OutlinedButton(onClick = ::stopRecording) { Text("Aufnahme beenden") }
            } else {
                OutlinedButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startRecording()
                    } else {
                        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text("Aufnehmen") }
                audioFile.value?.let { file ->
                    OutlinedButton(onClick = { transcribe(file) }) { Text("Erneut senden") }
                    // Deletes the cache file and clears the state, which hides both buttons.
                    TextButton(onClick = { file.delete(); setChatPageAudioFile(audioFile, null) }) { Text("Verwerfen") }
                }
            }
        }
    }
}

/**
 * Plain accessors over the recorder, draft and audio file states.
 */
internal fun chatPageRecorder(recorder: MutableState<MediaRecorder?>): MediaRecorder? = recorder.value

internal fun setChatPageDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

internal fun setChatPageAudioFile(audioFile: MutableState<File?>, value: File?) {
    audioFile.value = value
}
