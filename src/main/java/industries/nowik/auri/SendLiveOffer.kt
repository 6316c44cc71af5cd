/*
 * Links the live page's WebView to the server. The offer goes to createLiveSession, and the
 * answer's SDP is quoted as a JSON string literal before being placed into the script call.
 */
package industries.nowik.auri

import android.webkit.WebView
import org.json.JSONObject

/**
 * Creates the live session for the page's SDP offer, keeps its id and hands the answer SDP to the
 * page's script. On failure the error is reported and the active state ends.
 */
internal suspend fun sendLiveOffer(
    api: AuriApi,
    offer: String,
    onActiveChange: (Boolean) -> Unit,
    onSessionId: (String) -> Unit,
    webView: () -> WebView?,
    onError: (String) -> Unit
) {
    try {
        val answer = api.createLiveSession(offer)
        onSessionId(answer.sessionId)
        // If the WebView is gone by then, the answer is dropped; the session id has already been
        // passed on.
        webView()?.evaluateJavascript("window.almaAcceptAnswer(${JSONObject.quote(answer.sdp)})", null)
    } catch (e: Exception) {
        onError(e.message ?: "Die Live-Sitzung konnte nicht gestartet werden.")
        onActiveChange(false)
    }
}
