/*
 * Keeps the books page state in remembered MutableStates, most keyed on api so a new session
 * starts empty, and runs every server call in coroutines from the page's scope. On entry a
 * LaunchedEffect loads the list. Picking a book shows it at once, then reloads its questions and
 * the list so the draft matches the current outline. Adding books and entries and assigning inbox
 * items go through booksPageAddBook, booksPageAddEntry and assignInboxItem, which are handed the
 * states they update. The internal accessors at the end each read or write one of these states.
 */
package industries.nowik.auri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Books that grow from thoughts: the list, a new book, the selected book's draft and questions,
 * and the inbox of thoughts still to assign to a book.
 */
@Composable
fun BooksPage(api: AuriApi, onBusy: (Boolean) -> Unit, onError: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on api: a new session drops the list, selection, draft, questions, inbox and inbox
    // visibility. Title, topic and entry are not keyed and keep their typed text.
    val books = remember(api) { mutableStateOf<List<Book>>(emptyList()) }
    val title = remember { mutableStateOf("") }
    val topic = remember { mutableStateOf("") }
    val selected = remember(api) { mutableStateOf<Book?>(null) }
    val draft = remember(api) { mutableStateOf("") }
    val questions = remember(api) { mutableStateOf<List<Question>>(emptyList()) }
    val entry = remember { mutableStateOf("") }
    val inbox = remember(api) { mutableStateOf<List<InboxItem>>(emptyList()) }
    val showInbox = remember(api) { mutableStateOf(false) }
    // Runs once per api. If it is cancelled, because the page leaves composition or api changes,
    // busy is cleared before the rethrow, since the onBusy(false) after the try would be skipped.
    // A load failure reports the message and then also clears busy.
    LaunchedEffect(api) {
        onBusy(true)
        try {
            setBooksPageBooks(books, api.books())
        } catch (e: CancellationException) {
            onBusy(false)
            throw e
        } catch (e: Exception) {
            onError(e.message ?: "Bücher konnten nicht geladen werden.")
        }
        onBusy(false)
    }

    // Shows the picked book at once with the outline it already has. Unlike the first load it
    // never touches busy, so no progress bar appears while questions load.
    fun select(book: Book) = scope.launch {
        setBooksPageSelected(selected, book)
        setBooksPageDraft(draft, book.outline)
        // Clears the previous book's questions before the request so they never appear under the
        // new title.
        setBooksPageQuestions(questions, emptyList())
        try {
            setBooksPageQuestions(questions, api.questions(book.id))
            // The list is reloaded so that the outline shown is the book's current one.
            setBooksPageBooks(books, api.books())
            // If the book is missing from the reloaded list, the draft keeps the outline it was
            // selected with.
            books.value.firstOrNull { it.id == book.id }?.let { setBooksPageDraft(draft, it.outline) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e.message ?: "Fragen konnten nicht geladen werden.")
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Bücher", fontSize = 21.sp, fontWeight = FontWeight.Medium)
        books.value.forEach { book ->
            TextButton(onClick = { select(book) }) {
                // The marker compares ids rather than Book objects, so it stays on the right entry
                // after the list is reloaded with new objects.
                Text(if (book.id == booksPageSelected(selected)?.id) "▸ ${book.title} · ${book.topic}" else "${book.title} · ${book.topic}")
            }
        }
        OutlinedTextField(title.value, { title.value = it }, label = { Text("Titel") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(topic.value, { topic.value = it }, label = { Text("Thema") }, modifier = Modifier.fillMaxWidth())
        // Enabled by the title alone; the topic may be empty.
        Button(
            onClick = {
                scope.launch {
                    // previous is read before the call so the block below can tell whether
                    // booksPageAddBook changed the selection. If the selection afterwards equals
                    // previous, for example after a failure, draft and questions are left as they
                    // were.
                    val previous = booksPageSelected(selected)
                    booksPageAddBook(onBusy, onError, api, title, topic, selected, books)
                    // booksPageAddBook has just reloaded the list; the new book has no draft or questions yet.
                    booksPageSelected(selected)?.takeIf { it != previous }?.let {
                        setBooksPageDraft(draft, it.outline)
                        setBooksPageQuestions(questions, emptyList())
                    }
                }
            },
            enabled = booksPageTitle(title).isNotBlank(),
        ) { Text("Buch anlegen") }
        // The card exists only while a book is selected.
        booksPageSelected(selected)?.let { book ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(book.title, fontWeight = FontWeight.Medium)
                    Text(draft.value.ifBlank { "Noch kein Entwurf." }, fontSize = 14.sp)
                    questions.value.forEach { Text("? ${it.text}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
                    OutlinedTextField(entry.value, { entry.value = it }, label = { Text("Gedanke") }, modifier = Modifier.fillMaxWidth())
                    // The entry is trimmed before sending. The button needs non-blank text, so
                    // trimming never yields an empty string: "  idea " is sent as "idea".
                    Button(
                        onClick = { scope.launch { booksPageAddEntry(onBusy, onError, api, entry.value.trim(), selected, draft, questions, entry) } },
                        enabled = entry.value.isNotBlank(),
                    ) { Text("Gedanke hinzufügen") }
                }
            }
        }
        // Opening reloads the inbox every time; closing only hides it and keeps the last list.
        OutlinedButton(onClick = {
            showInbox.value = !showInbox.value
            if (showInbox.value) scope.launch { loadInbox(onBusy, onError, api, inbox) }
        }) { Text(if (showInbox.value) "Eingang schließen" else "Eingang öffnen") }
        if (showInbox.value) {
            // Because inbox starts empty, this notice also shows until the first load finishes.
            if (inbox.value.isEmpty()) Text("Keine offenen Gedanken.")
            inbox.value.forEach { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(item.text)
                        Text("${item.eventKind} · ${item.createdAt}", fontSize = 12.sp)
                        Row {
                            // One button per loaded book. With no books the row is empty and no
                            // item can be assigned.
                            books.value.forEach { book ->
                                TextButton(onClick = {
                                    scope.launch {
                                        assignInboxItem(onBusy, onError, api, item, book, draft, questions, selected, inbox, showInbox)
                                    }
                                }) { Text("→ ${book.title}") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plain accessors, each reading or writing one state's value. A write triggers recomposition of
 * whatever reads that state.
 */
internal fun booksPageTitle(title: MutableState<String>): String = title.value

internal fun booksPageTopic(topic: MutableState<String>): String = topic.value

internal fun booksPageSelected(selected: MutableState<Book?>): Book? = selected.value

internal fun setBooksPageSelected(selected: MutableState<Book?>, value: Book) {
    selected.value = value
}

internal fun setBooksPageBooks(books: MutableState<List<Book>>, value: List<Book>) {
    books.value = value
}

internal fun setBooksPageTitle(title: MutableState<String>, value: String) {
    title.value = value
}

internal fun setBooksPageTopic(topic: MutableState<String>, value: String) {
    topic.value = value
}

internal fun setBooksPageDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

internal fun setBooksPageQuestions(questions: MutableState<List<Question>>, value: List<Question>) {
    questions.value = value
}

internal fun setBooksPageEntry(entry: MutableState<String>, value: String) {
    entry.value = value
}
