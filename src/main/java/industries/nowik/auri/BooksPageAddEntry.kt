/*
 * Saves `value` as an entry of the selected book, then stores the returned text as the draft and
 * the returned questions, and clears the entry input.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun booksPageAddEntry(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    value: String,
    selected: MutableState<Book?>,
    draft: MutableState<String>,
    questions: MutableState<List<Question>>,
    entry: MutableState<String>
) {
    onBusy(true)
    onError(null)
    try {
        // A selected book is required. With none, `!!` throws, and that is caught below and
        // reported like any other failure.
        val response = api.addEntry(booksPageSelected(selected)!!.id, value)
        setBooksPageDraft(draft, response.text)
        setBooksPageQuestions(questions, response.questions)
        // This is reached only on success, so a failed save leaves the entry text in place.
        setBooksPageEntry(entry, "")
    } catch (exception: CancellationException) {
        onBusy(false)
        throw exception
    } catch (exception: Exception) {
        onError(exception.message ?: "Gedanke konnte nicht gespeichert werden.")
    }
    onBusy(false)
}
