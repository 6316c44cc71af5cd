/*
 * Files one inbox item into a book through the API, then switches the screen state to that book:
 * its draft, at most one question, the selection, and the inbox list without that item.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun assignInboxItem(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    item: InboxItem,
    book: Book,
    draft: MutableState<String>,
    questions: MutableState<List<Question>>,
    selected: MutableState<Book?>,
    inbox: MutableState<List<InboxItem>>,
    showInbox: MutableState<Boolean>
) {
    onBusy(true)
    onError(null)
    try {
        val assignment = api.assignInboxItem(item.id, book.id)
        val question = assignment.optJSONObject("question")
        draft.value = assignment.optString("draft")
        // A missing question object gives an empty list.
        questions.value = question?.let { listOf(Question(it.optString("id"), it.optString("text"))) }.orEmpty()
        selected.value = book
        inbox.value = inbox.value.filterNot { it.id == item.id }
        showInbox.value = false
    } catch (e: CancellationException) {
        // Cleared before rethrowing, because the trailing onBusy(false) is skipped when
        // cancellation propagates.
        onBusy(false)
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Gedanke konnte nicht zugeordnet werden.")
    }
    onBusy(false)
}
