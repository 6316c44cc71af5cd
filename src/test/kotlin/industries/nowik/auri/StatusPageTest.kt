/*
 * Checks the status page against an AuriServer: the provider and spending figures the server
 * reports, the offices it lists with a task field each, handing a task to an office, an office the
 * server drops after the page loaded, and a refresh that fails.
 */
package industries.nowik.auri

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The status page through MainActivity against the server stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StatusPageTest {
    @Test
    fun theOfficesAndTheStatusFiguresShow() = runComposeUiTest {
        startServer().use { server ->
            server.apiKey = "sk-test"
            server.enabled = true
            server.spendMode = "capped"
            server.dailyLimitUsd = 3.0
            openPage(server, "Status")
            waitForText("Schreibt aus deinen Gedanken Buchentwürfe")
            onNodeWithText("Textmodell: gpt-6-luna").assertExists()
            onNodeWithText("Externe Modellaufrufe eingeschaltet").assertExists()
            onNodeWithText("Tageslimit: $3.00").assertExists()
            // With nothing spent yet, the amount remaining today equals the daily limit of 3.00.
            onNodeWithText("Verbleibend heute: $3.00").assertExists()
            onNodeWithText("Ausgaben: $0.0000 heute · $0.0000 diesen Monat").assertExists()
            // Scrolled to, as the office's lower lines lie further down the page.
            onNodeWithText("kalender · Version 0.9.1 · Probebetrieb").performScrollTo()
            onNodeWithText("Kann: Termin, Erinnerung").assertExists()
        }
    }

    @Test
    fun aTaskHandedToAnOfficeShowsItsResult() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Status")
            waitForText("Auftrag an kalender")
            onNodeWithText("Auftrag an kalender").performScrollTo().performTextInput("Zahnarzt am Freitag")
            // Several offices share this button label, so the second one is picked by index.
            onAllNodesWithText("Auftrag übergeben")[1].performScrollTo().performClick()
            // The result quotes the office's description and the task text.
            waitForText("erledigt: Plant Termine und Erinnerungen: „Zahnarzt am Freitag“ angenommen")
        }
    }

    @Test
    fun aTaskForAnOfficeTheServerDoesNotKnowShowsItsMessage() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Status")
            waitForText("Auftrag an kalender")
            // Removed after the page loaded, so the field still shows but the server answers with
            // its own message.
            server.removeOffice("kalender")
            onNodeWithText("Auftrag an kalender").performScrollTo().performTextInput("Zahnarzt")
            onAllNodesWithText("Auftrag übergeben")[1].performScrollTo().performClick()
            waitForText("Dieses Büro gibt es nicht.")
        }
    }

    @Test
    fun aFailedRefreshKeepsWhatWasShown() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Status")
            waitForText("Auftrag an kalender")
            // A failed refresh shows the error while the figures loaded before stay on the page.
            server.close()
            click("Status aktualisieren")
            waitForText("Failed to connect", substring = true)
            onNodeWithText("Auftrag an kalender").assertExists()
            onNodeWithText("Textmodell: gpt-6-luna").assertExists()
        }
    }
}
