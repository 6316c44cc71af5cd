/*
 * Forwards WebView JavaScript calls to Kotlin callbacks on the main thread. JavascriptInterface
 * methods run off the UI thread, so each one posts to a main-looper Handler, and the callbacks run
 * later in the order they were posted.
 */
package industries.nowik.auri

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class LiveWebBridge(
    private val onOffer: (String) -> Unit,
    private val onEvent: (String) -> Unit,
    private val onState: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onUsage: (Double) -> Unit,
    private val onStopped: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface fun onSdpOffer(value: String) {
        // The limit is 64 * 1024 = 65536 characters; a longer offer is reported through onError
        // instead of onOffer.
        if (value.length > 64 * 1024) main.post { onError("Das Sprachangebot ist zu groß.") } else main.post { onOffer(value) }
    }
    @JavascriptInterface fun onLiveEvent(value: String) {
        // Oversized events are dropped before queueing.
        if (value.length <= 64 * 1024) main.post { onEvent(value) }
    }
    /**
     * State text is cut to 160 characters and error text to 240.
     */
    @JavascriptInterface fun onMediaState(value: String) { main.post { onState(value.take(160)) } }
    @JavascriptInterface fun onMediaError(value: String) { main.post { onError(value.take(240)) } }
    @JavascriptInterface fun onFinalUsage(seconds: Double) { main.post { onUsage(seconds) } }
    @JavascriptInterface fun onMediaStopped(state: String) { main.post { onStopped(state) } }
}
