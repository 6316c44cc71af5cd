/*
 * Creates a book from the trimmed title and topic, selects the new book, replaces the book list
 * with a fresh `api.books()` result and clears both inputs. Busy state and errors go to the
 * callbacks.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun booksPageAddBook(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    title: MutableState<String>,
    topic: MutableState<String>,
    selected: MutableState<Book?>,
    books: MutableState<List<Book>>
) {
    onBusy(true)
    onError(null)
    try {
        val createdBook = api.createBook(booksPageTitle(title).trim(), booksPageTopic(topic).trim())
        setBooksPageSelected(selected, createdBook)
        setBooksPageBooks(books, api.books())
        setBooksPageTitle(title, "")
        setBooksPageTopic(topic, "")
    } catch (exception: CancellationException) {
        // On cancellation, busy is cleared and the exception is rethrown so the coroutine still
        // ends. Other failures skip the remaining steps, so the inputs keep their text.
        onBusy(false)
        throw exception
    } catch (exception: Exception) {
        onError(exception.message ?: "Buch konnte nicht angelegt werden.")
    }
    onBusy(false)
}
