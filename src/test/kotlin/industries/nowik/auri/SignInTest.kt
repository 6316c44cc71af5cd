/*
 * Checks sign-in against an AuriServer: the right password connects and survives a refresh, a
 * wrong one shows the server's message, and a plain http address is refused by the app before any
 * request is made.
 */
package industries.nowik.auri

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sign-in and the session refresh through MainActivity against the server stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signInWithTheRightPasswordConnectsAndRefreshKeepsIt() = runComposeUiTest {
        startServer().use { server ->
            startApp()
            signIn(server.baseUrl)
            waitForText("Verbunden · ines")
            // After a refresh the same connected line must show again, with the Chat tab still
            // there.
            onNodeWithText("Aktualisieren").performClick()
            waitForText("Verbunden · ines")
            onNodeWithText("Chat").assertIsDisplayed()
        }
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndKeepsTheForm() = runComposeUiTest {
        startServer().use { server ->
            startApp()
            signIn(server.baseUrl, "falsch")
            waitForText("Das Passwort stimmt nicht.")
            onNodeWithText("Anmelden").assertIsDisplayed()
        }
    }

    @Test
    fun aPlainHttpAddressIsRefusedByTheApp() = runComposeUiTest {
        startApp()
        // No server is started here, so the refusal can only come from the app.
        signIn("http://localhost:1")
        waitForText("Bitte eine HTTPS-Serveradresse eintragen.")
        onNodeWithText("Anmelden").assertIsDisplayed()
    }
}
