/*
 * Drives the books page of the app against an AuriServer that each test starts and closes with
 * use, so no book or inbox item carries over between tests. The tests check that a new book is
 * listed, that added thoughts grow the book's draft and bring follow-up questions, and that a chat
 * message waiting in the inbox can be assigned to a book. createBook is the shared first step for
 * the first two tests.
 */
package industries.nowik.auri

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import auri.server.AuriServer
import androidx.compose.ui.test.ComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The books page and its inbox through MainActivity against the server stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BooksPageTest {
    /**
     * Fills in title and theme, then waits for the list row that joins both with a dot, so callers
     * go on only once the new book is listed.
     */
    private fun ComposeUiTest.createBook(server: AuriServer) {
        openPage(server, "Bücher")
        onNodeWithText("Titel").performTextInput("Seewege")
        onNodeWithText("Thema").performTextInput("Wandern")
        onNodeWithText("Buch anlegen").performClick()
        waitForText("▸ Seewege · Wandern")
    }

    @Test
    fun aCreatedBookIsListedAndSelected() = runComposeUiTest {
        startServer().use { server ->
            createBook(server)
            onNodeWithText("Noch kein Entwurf.").assertExists()
            onNodeWithText("Titel").assertExists()
            onNodeWithText("Seewege").assertExists()
        }
    }

    @Test
    fun twoThoughtsGrowTheDraftAndBringQuestions() = runComposeUiTest {
        startServer().use { server ->
            createBook(server)
            onNodeWithText("Gedanke").performTextInput("Der Morgen am Steg.")
            click("Gedanke hinzufügen")
            waitForText("Der Morgen am Steg.")
            onNodeWithText("Gedanke").performTextInput("Nebel über dem Wasser.")
            click("Gedanke hinzufügen")
            // Two thoughts are joined by a blank line in the draft, and each one brings its own
            // question that names the thought and the book.
            waitForText("Der Morgen am Steg.\n\nNebel über dem Wasser.")
            onNodeWithText("? Wie geht es nach „Der Morgen am Steg.“ in „Seewege“ weiter?").assertExists()
            onNodeWithText("? Wie geht es nach „Nebel über dem Wasser.“ in „Seewege“ weiter?").assertExists()
        }
    }

    @Test
    fun aChatMessageInTheInboxIsAssignedToABook() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Chat")
            sendChat("Die alte Brücke")
            onNodeWithText("Bücher").performClick()
            onNodeWithText("Titel").performTextInput("Seewege")
            onNodeWithText("Buch anlegen").performClick()
            // Matched as a substring because no theme was entered, so only the start of the row is
            // certain.
            waitForText("▸ Seewege", substring = true)
            click("Eingang öffnen")
            // The inbox row for the message starts with its source, chat, followed by a separator.
            waitForText("chat · ", substring = true)
            click("→ Seewege")
            // Waiting for the open-inbox button again marks the end of the assignment; the message
            // then shows with its question, and the reopened inbox has nothing left.
            waitForText("Eingang öffnen")
            onNodeWithText("Die alte Brücke").assertExists()
            onNodeWithText("? Wie geht es nach „Die alte Brücke“ in „Seewege“ weiter?").assertExists()
            click("Eingang öffnen")
            waitForText("Keine offenen Gedanken.")
        }
    }
}
