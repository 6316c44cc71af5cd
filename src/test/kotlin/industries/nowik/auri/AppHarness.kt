/*
 * Test helpers that drive MainActivity's Compose content against a local AuriServer over TLS.
 * startServer must run before the first connection so the trust store properties are in place.
 * startApp then builds the activity and mounts its content in the test host, after which signIn,
 * openPage, the wait helpers, click, check and sendChat act on rendered nodes by their visible
 * texts. Every wait idles the Robolectric main looper so work posted there gets to run.
 */
package industries.nowik.auri

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import android.os.Looper
import auri.server.AuriServer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The password the server is started with and the default that signIn types.
 */
const val PASSWORD = "geheim"

/**
 * Starts the server stand-in on loopback and makes this JVM trust its certificate.
 */
fun startServer(): AuriServer {
    val server = AuriServer(PASSWORD, ownerId = "ines")
    // The trust store is a temporary PKCS12 file deleted when the JVM exits. JSSE reads these
    // properties when the default SSL context is first built, so this must run before the JVM's
    // first TLS connection.
    val store = server.writeTrustStore(File.createTempFile("auri-trust", ".p12").apply { deleteOnExit() }, "changeit")
    System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    return server
}

/**
 * Builds MainActivity under Robolectric and renders what its setContent kept while [shown] holds;
 * its end ends the app's composition, as when the activity goes. Compose renders on the AWT
 * thread, so the activity's window is left unattached there: the screen is the host's.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(shown: State<Boolean> = mutableStateOf(true)): MainActivity {
    // Runs the lifecycle up to resumed so that content is set before it is read below.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().get()
    // Views that the app makes while composing, such as the live page's WebView, need a Looper there.
    runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
    // Reading shown inside the content block makes the host recompose when it changes. Setting it
    // to false removes the app and runs its disposals, such as the chat page's DisposableEffects.
    // content!! throws if the activity never set content.
    setContent { if (shown.value) activity.content!!() }
    return activity
}

/** Fills the sign-in form and sends it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.signIn(baseUrl: String, password: String = PASSWORD) {
    // Replacement rather than input, so the prefilled address is overwritten, not appended to.
    onNodeWithText("Serveradresse").performTextReplacement(baseUrl)
    onNodeWithText("Passwort").performTextReplacement(password)
    onNodeWithText("Anmelden").performClick()
}

/** Signs in against [server] and opens the page [tab]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openPage(server: AuriServer, tab: String, shown: State<Boolean> = mutableStateOf(true)): MainActivity {
    val activity = startApp(shown)
    signIn(server.baseUrl)
    // The tab row exists only after sign-in, so the click waits for the signed-in header first.
    waitForText("Verbunden · ${server.ownerId}")
    onNodeWithText(tab).performClick()
    return activity
}

/** Waits until [condition] holds, running what was posted to the main looper meanwhile. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000) {
    // Idles the shadow main looper on each poll so callbacks posted there run; gives up after 15
    // seconds.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Waits until a node shows [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls to the node with [text] and clicks it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/** Clicks the checkbox or radio button in the row of [label]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.check(label: String) {
    // The label is scrolled into view first so its bounds are current.
    val row = onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
    // A toggle counts as in the row when its vertical centre lies between the label's top and
    // bottom, e.g. label bounds 100 to 140 match a checkbox centred at 120.
    onNode((isToggleable() or isSelectable()) and SemanticsMatcher("in the row of $label") { it.boundsInRoot.center.y in row.top..row.bottom })
        .performClick()
}

/** Sends [text] from the chat page and waits for the reply. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.sendChat(text: String) {
    onNodeWithText("Nachricht").performTextInput(text)
    onNodeWithText("Senden").performClick()
    // Returns only once a node shows the text after the reply prefix.
    waitForText("Notiert: $text")
}
