/*
 * Checks the live voice page against an AuriServer, with the test doing what the page script
 * would: it finishes the page load, calls the LiveWebBridge registered as AndroidLive, and reads
 * what the app sent back through evaluateJavascript. startTalk brings a talk up to the point where
 * the microphone is being connected, and connect carries it through the offer and answer, so each
 * test continues from a started or connected talk. Saved transcripts are read back from the server
 * through finishedLiveTurns.
 */
package industries.nowik.auri

import android.Manifest
import android.view.ViewGroup
import android.webkit.WebView
import auri.server.AuriServer
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Instant

/**
 * The live page through MainActivity against the server stand-in; the test does the WebView's part.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LivePageTest {
    /** Opens the live page with live on, finishes the page load and starts a talk. */
    private fun ComposeUiTest.startTalk(server: AuriServer, shown: State<Boolean> = mutableStateOf(true)): ShadowWebView {
        // Live is switched on first; with it off the page says it is not unlocked and the start
        // button stays disabled, as the last test shows.
        server.liveEnabled = true
        val activity = openPage(server, "Live", shown)
        waitForText("GPT-Live · bereit")
        // The WebView is the first child of the activity's content view, where AndroidView adds
        // it.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val page = shadowOf(webView)
        // The loaded page must define window.almaStartMedia, the function the app calls to start
        // media.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("window.almaStartMedia"))
        // Robolectric does not run the page, so the load is finished by hand through the app's
        // WebViewClient.
        page.webViewClient.onPageFinished(webView, page.lastLoadDataWithBaseURL.baseUrl)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        check("Ich starte jetzt eine kostenpflichtige Live-Sitzung.")
        click("Gespräch starten")
        waitForText("Mikrofon wird verbunden …")
        // Starting only asks the page to open the microphone; the talk goes on when the page sends
        // its offer.
        assertEquals("window.almaStartMedia()", page.lastEvaluatedJavascript)
        return page
    }

    @Test
    fun aLiveTalkStartsConnectsShowsItsTranscriptAndIsSaved() = runComposeUiTest {
        startServer().use { server ->
            val page = startTalk(server)
            // While a talk is active the Chat tab is disabled; a refused offer enables it again.
            onNodeWithText("Chat").assertIsNotEnabled()
            val bridge = page.getJavascriptInterface("AndroidLive") as LiveWebBridge
            // The offer's setup:actpass comes back as setup:active in the answer handed to
            // almaAcceptAnswer, with the line breaks escaped inside a JavaScript string.
            bridge.onSdpOffer("v=0\r\na=setup:actpass\r\n")
            waitFor { page.lastEvaluatedJavascript.startsWith("window.almaAcceptAnswer(") }
            assertEquals("window.almaAcceptAnswer(\"v=0\\r\\na=setup:active\\r\\n\")", page.lastEvaluatedJavascript)
            bridge.onMediaState("Verbunden · Mikrofon aktiv")
            bridge.onLiveEvent("""{"type":"session.started"}""")
            bridge.onLiveEvent("""{"type":"session.input_transcript.delta","delta":"Hallo ","start_ms":0,"end_ms":400}""")
            bridge.onLiveEvent("""{"type":"session.input_transcript.delta","delta":"Alma","start_ms":500,"end_ms":900}""")
            bridge.onLiveEvent("""{"type":"session.output_transcript.delta","delta":"Schön, dich zu hören.","start_ms":1000,"end_ms":2000}""")
            bridge.onLiveEvent("""{"type":"session.usage.updated","usage":{"seconds":42}}""")
            // The usage event reports 42 seconds, which the saved message names later; the timer
            // is matched only up to "0:0" because its last digit depends on timing.
            waitForText("Verbunden · du kannst sprechen · 0:0", substring = true)
            onNodeWithText("· ca. $0.0750 (Schätzung)", substring = true).assertExists()
            // The two input deltas join into one own line, since "Hallo " keeps its trailing
            // space.
            onNodeWithText("Du: Hallo Alma").assertExists()
            onNodeWithText("Alma Winter: Schön, dich zu hören.").assertExists()

            // Ending with finalized saves the transcript as two turns in order: own speech, then
            // the reply.
            bridge.onMediaStopped("finalized")
            waitForText("Textprotokoll in Auri gespeichert · 42 Sekunden vom Anbieter gemeldet.")
            val turns = server.finishedLiveTurns().single()
            assertEquals(listOf("Hallo Alma", "Schön, dich zu hören."), (0 until turns.length()).map { turns.getJSONObject(it).getString("text") })
        }
    }

    /** Hands the page's offer to the app and runs the answer, then reports the media connected. */
    private fun ComposeUiTest.connect(page: ShadowWebView): LiveWebBridge {
        val bridge = page.getJavascriptInterface("AndroidLive") as LiveWebBridge
        // A minimal offer is enough, since the test only waits for the answer call and not its
        // content.
        bridge.onSdpOffer("v=0\r\n")
        waitFor { page.lastEvaluatedJavascript.startsWith("window.almaAcceptAnswer(") }
        bridge.onMediaState("Verbunden · Mikrofon aktiv")
        return bridge
    }

    @Test
    fun aSecondTalkTimesItsTurnsFromItsOwnStart() = runComposeUiTest {
        startServer().use { server ->
            val page = startTalk(server)
            // A first talk that ends with no transcript brings the notice that no readable
            // transcript was received.
            connect(page).apply { onLiveEvent("""{"type":"session.started"}""") }.onMediaStopped("finalized")
            waitForText("Kein lesbares Textprotokoll erhalten", substring = true)
            // Taken before the second start: the second talk's first turn must not be earlier, so
            // its times count from its own start and not from the first talk.
            val secondStart = Instant.now()
            check("Ich starte jetzt eine kostenpflichtige Live-Sitzung.")
            click("Gespräch starten")
            // The media reports itself connected before the provider's session.started arrives.
            val bridge = connect(page)
            // The media state shows with a 0:00 timer even though session.started never arrives in
            // this talk.
            waitForText("Verbunden · Mikrofon aktiv · 0:00", substring = true)
            bridge.onLiveEvent("""{"type":"session.input_transcript.delta","delta":"Noch einmal","start_ms":0,"end_ms":400}""")
            bridge.onMediaStopped("finalized")
            // finishedLiveTurns holds one entry per saved talk, the first talk without turns
            // included.
            waitFor { server.finishedLiveTurns().size == 2 }
            val createdAt = Instant.parse(server.finishedLiveTurns().last().getJSONObject(0).getString("createdAt"))
            assertTrue("$createdAt is before $secondStart", !createdAt.isBefore(secondStart))
        }
    }

    @Test
    fun leavingThePageDuringATalkStillSavesIt() = runComposeUiTest {
        startServer().use { server ->
            val shown = mutableStateOf(true)
            val bridge = connect(startTalk(server, shown))
            bridge.onLiveEvent("""{"type":"session.input_transcript.delta","delta":"Bis gleich","start_ms":0,"end_ms":400}""")
            waitForText("Du: Bis gleich")
            // Hiding the page through the shown state ends the talk and still saves its turn.
            shown.value = false
            waitFor { server.finishedLiveTurns().isNotEmpty() }
            assertEquals("Bis gleich", server.finishedLiveTurns().single().getJSONObject(0).getString("text"))
        }
    }

    @Test
    fun aRefusedOfferShowsTheReasonAndEndsTheActiveState() = runComposeUiTest {
        startServer().use { server ->
            val page = startTalk(server)
            // Switching live off on the server after the start makes it refuse the offer; the app
            // shows the reason, enables Chat again and offers the start button.
            server.liveEnabled = false
            (page.getJavascriptInterface("AndroidLive") as LiveWebBridge).onSdpOffer("v=0\r\n")
            waitForText("Live-Sprachausgabe ist noch nicht aktiviert", substring = true)
            onNodeWithText("Chat").assertIsEnabled()
            onNodeWithText("Gespräch starten").assertExists()
        }
    }

    @Test
    fun withLiveOffThePageSaysSoAndTheStartStaysOff() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Live")
            waitForText("GPT-Live · noch nicht freigeschaltet")
            check("Ich starte jetzt eine kostenpflichtige Live-Sitzung.")
            onNodeWithText("Gespräch starten").assertIsNotEnabled()
        }
    }
}
