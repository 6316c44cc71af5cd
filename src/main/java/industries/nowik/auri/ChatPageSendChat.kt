/*
 * Sends `text` to the chat, then appends the user's text, the reply and each returned question to
 * `messages`, and clears the draft.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException

suspend fun chatPageSendChat(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    text: String,
    messages: SnapshotStateList<Pair<Boolean, String>>,
    draft: MutableState<String>
) {
    onBusy(true)
    onError(null)
    try {
        val response = api.sendChat(text)
        // Messages are added only after the call succeeds, so a failed send leaves the list and
        // draft unchanged. In each pair, true marks the user's line and false marks a reply.
        messages += true to text
        messages += false to response.text
        response.questions.forEach { messages += false to it.text }
        setChatPageDraft(draft, "")
    } catch (exception: CancellationException) {
        onBusy(false)
        throw exception
    } catch (exception: Exception) {
        onError(exception.message ?: "Nachricht konnte nicht gesendet werden.")
    }
    onBusy(false)
}
