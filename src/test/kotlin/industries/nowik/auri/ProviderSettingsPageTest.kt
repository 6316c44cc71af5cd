/*
 * Drives the model settings page against an AuriServer whose provider fields the tests set and
 * read directly. It checks a full capped save, a blocked form that sends nothing, a settings load
 * that fails, and deleting the key.
 */
package industries.nowik.auri

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The provider settings page through MainActivity against the server stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProviderSettingsPageTest {
    @Test
    fun aCappedSaveWithAKeyConfiguresTheServerAndTheStatusShowsIt() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Modell")
            waitForText("Noch kein API-Schlüssel hinterlegt")
            // Scrolled to before input, as the field may lie below the visible part of the page.
            onNodeWithText("OpenAI-Projektschlüssel").performScrollTo().performTextInput("sk-projekt")
            check("Externe Modellaufrufe einschalten")
            check("Mit Tagesgrenze")
            // "12,5" with a comma reaches the server as 12.5 and shows as 12.50 with two decimals.
            onNodeWithText("Tagesobergrenze in US-Dollar").performScrollTo().performTextInput("12,5")
            check("Ich habe im OpenAI-Projekt eine harte Tagesgrenze eingerichtet.")
            click("Einstellungen sicher speichern")
            waitForText("Modelleinstellungen gespeichert.")
            assertEquals("sk-projekt", server.apiKey)
            assertTrue(server.enabled)
            assertEquals("capped", server.spendMode)
            assertEquals(12.5, server.dailyLimitUsd!!, 0.0)
            onNodeWithText("12.50").assertExists()
            // The key is sent, but it is not shown on the page again after saving.
            onNodeWithText("sk-projekt").assertDoesNotExist()
            click("Status öffnen")
            waitForText("Tageslimit: $12.50")
            onNodeWithText("Externe Modellaufrufe eingeschaltet").assertExists()
        }
    }

    @Test
    fun withoutAKeyTheIssueShowsAndNothingIsSent() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Modell")
            // With no key the issue text already shows before any save is tried.
            waitForText("Hinterlege zuerst einen API-Schlüssel.")
            check("Mit Tagesgrenze")
            click("Einstellungen sicher speichern")
            waitForIdle()
            // The server's spend mode is still observe, so the blocked save sent nothing.
            assertEquals("observe", server.spendMode)
            onNodeWithText("Modelleinstellungen gespeichert.").assertDoesNotExist()
        }
    }

    @Test
    fun settingsThatFailToLoadShowTheError() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Chat")
            // The server is closed after the first page loaded, so only the settings load fails.
            server.close()
            onNodeWithText("Modell").performClick()
            waitForText("Failed to connect", substring = true)
        }
    }

    @Test
    fun theDeleteForgetsTheKeyAndSwitchesExternalCallsOff() = runComposeUiTest {
        startServer().use { server ->
            server.apiKey = "sk-alt"
            server.enabled = true
            openPage(server, "Modell")
            waitForText("API-Schlüssel auf Auri hinterlegt")
            click("Anbieterschlüssel löschen")
            // The second tap confirms the delete.
            onNodeWithText("Löschen").performClick()
            waitForText("Anbieterschlüssel wurde gelöscht.")
            // Deleting both clears the key and switches external calls off on the server.
            assertNull(server.apiKey)
            assertFalse(server.enabled)
        }
    }
}
