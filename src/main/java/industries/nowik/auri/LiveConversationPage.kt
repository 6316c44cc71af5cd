/*
 * Runs a paid live voice conversation in a Compose page, using a hidden WebView page for
 * microphone and media and an AuriApi for provider settings and the final save. The start button
 * goes through cost consent, provider checks and the microphone permission to startRtc, which
 * calls into the page. The page reports back through a LiveWebBridge whose callbacks set the
 * shared connecting, connected and closing flags and collect transcript fragments. On close or on
 * leaving the page, finishMemorySave packs the session id, grouped turns and reported usage into a
 * pending save, which stays until the server accepts it.
 */
package industries.nowik.auri

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * All session state lives in remembered Compose state, so callbacks from the bridge and the
 * WebView write into the same holders the layout below reads. onActiveChange is told true once
 * startRtc begins and false on each failure, close or disposal path.
 */
@Composable
fun LiveConversationPage(
    api: AuriApi,
    onActiveChange: (Boolean) -> Unit,
    onOpenSettings: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    // Keyed on api, so a new api starts with no settings until the LaunchedEffect below reloads
    // them; the other holders keep their values across api changes.
    var settings by remember(api) { mutableStateOf<ProviderSettings?>(null) }
    var loading by remember { mutableStateOf(true) }
    var webReady by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    var connected by remember { mutableStateOf(false) }
    // Set by stopRtc and cleared by the session.started, error and close paths; while true the
    // stop button is disabled and shows the ending label.
    var closing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Noch nicht verbunden") }
    var error by remember { mutableStateOf<String?>(null) }
    var savedNotice by remember { mutableStateOf<String?>(null) }
    var costApproved by remember { mutableStateOf(false) }
    var saveMemory by remember { mutableStateOf(true) }
    // Filled only through the callback handed to sendLiveOffer; finishMemorySave treats a blank id
    // as no confirmed session and saves nothing.
    var activeSessionId by remember { mutableStateOf("") }
    // Null means no usable provider duration was reported; the save then goes out without one and
    // the notice says so.
    var finalUsageSeconds by remember { mutableStateOf<Double?>(null) }
    var connectedAtMs by remember { mutableStateOf<Long?>(null) }
    var elapsedSeconds by remember { mutableStateOf(0L) }
    // A snapshot list, so adding a fragment recomposes the page and the transcript below is
    // regrouped from scratch.
    val fragments = remember { mutableStateListOf<LiveFragment>() }
    var pendingSave by remember { mutableStateOf<PendingLiveSave?>(null) }
    var liveWebView by remember { mutableStateOf<WebView?>(null) }

    // Regroups every fragment on each call. Fragment times are treated as offsets from
    // connectedAtMs, and before session.started sets it the current time is the base.
    fun currentTurns(): List<LiveTurn> = groupLiveFragments(
        fragments.toList(),
        connectedAtMs ?: System.currentTimeMillis()
    )

    // pendingSave is cleared only after the server accepts it. On failure it stays set, so the
    // retry button below can send the same sessionId, turns and usage again. NonCancellable lets a
    // save finish after the page is left, which cancels the page's scope.
    fun savePending() {
        // Reads pendingSave once, so the launched save sends that snapshot; nothing is sent when
        // no save is pending.
        val save = pendingSave ?: return
        scope.launch(NonCancellable) {
            try {
                api.finishLiveSession(save.sessionId, save.turns, save.usageSeconds)
                // The notice is picked by first match: transcript switched off, no turns received,
                // no provider duration, or a full save. Example: saveMemory on, two turns,
                // usageSeconds 92.4 takes the last branch and shows 92 seconds.
                savedNotice = if (!save.saveTranscript) {
                    "Textprotokoll nicht gespeichert. Sitzungsdauer wurde ${if (save.usageSeconds == null) "ohne Anbieterbestätigung" else "als lokale Schätzung erfasst"}."
                } else if (save.turns.isEmpty()) {
                    "Kein lesbares Textprotokoll erhalten. Sitzungsdauer ${if (save.usageSeconds == null) "nicht bestätigt" else "als lokale Schätzung erfasst"}."
                } else if (save.usageSeconds == null) {
                    "Textprotokoll in Auri gespeichert. Die finale Anbieterdauer wurde nicht bestätigt."
                } else {
                    "Textprotokoll in Auri gespeichert · ${"%.0f".format(save.usageSeconds)} Sekunden vom Anbieter gemeldet."
                }
                pendingSave = null
            } catch (throwable: Exception) {
                // pendingSave is left as it is here, which keeps the retry button and its turn
                // count on screen.
                error = "Gespräch beendet, aber das Textprotokoll konnte nicht gespeichert werden. Du kannst es erneut senden. ${throwable.message.orEmpty()}"
            }
        }
    }

    fun finishMemorySave() {
        // A blank id means no session was confirmed, so only a notice is shown and no pendingSave
        // is created.
        val sessionId = activeSessionId
        if (sessionId.isBlank()) {
            savedNotice = "Keine bestätigte Anbietersitzung zum Abschluss gespeichert."
            return
        }
        // With saveMemory off the turns are withheld, but the session id and usage are still sent
        // to finishLiveSession.
        val audibleTurns = if (saveMemory) currentTurns() else emptyList()
        pendingSave = PendingLiveSave(
            sessionId = sessionId,
            turns = audibleTurns,
            usageSeconds = finalUsageSeconds,
            saveTranscript = saveMemory
        )
        savePending()
    }

    fun handleLiveEvent(raw: String) {
        // Malformed JSON yields null and the event is dropped; unknown types fall through the when
        // with no effect.
        val event = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (val type = event.optString("type")) {
            "session.started" -> {
                connected = true
                connecting = false
                closing = false
                status = "Verbunden · du kannst sprechen"
                // Resetting the start time and counter here anchors both the running timer and the
                // turn timestamps from currentTurns.
                connectedAtMs = System.currentTimeMillis()
                elapsedSeconds = 0L
            }
            "session.input_transcript.delta", "session.output_transcript.delta" -> {
                // Input transcript is tagged owner, which the list below shows as Du; output is
                // tagged assistant. The tag also decides which fragments may join.
                val speaker = if (type == "session.input_transcript.delta") "owner" else "assistant"
                val delta = event.optString("delta")
                // Empty deltas are skipped. Missing start_ms or end_ms default to 0, which sorts
                // such a fragment ahead of timed ones.
                if (delta.isNotEmpty()) {
                    fragments.add(
                        LiveFragment(speaker, delta, event.optLong("start_ms", 0L), event.optLong("end_ms", 0L))
                    )
                }
            }
            "session.usage.updated", "session.closed" -> {
                // optDouble yields NaN when seconds is missing, and a missing usage object gives
                // null, so only a finite, non-negative value replaces the last one; a bad update
                // keeps the earlier figure.
                val reported = event.optJSONObject("usage")?.optDouble("seconds")
                if (reported != null && reported.isFinite() && reported >= 0.0) {
                    finalUsageSeconds = reported
                }
            }
        }
    }

    // Built once per api with six callbacks for the page. They write to the state holders above,
    // whose delegates they capture, so later recompositions see their changes.
    val bridge = remember(api) {
        LiveWebBridge(
            { offer ->
                scope.launch {
                    // The trailing failure callback shows the message and clears connecting and
                    // connected.
                    sendLiveOffer(api, offer, onActiveChange, { activeSessionId = it }, { liveWebView }) {
                        error = it
                        connecting = false
                        connected = false
                    }
                }
            },
            { raw ->
                handleLiveEvent(raw)
            },
            {
                // Every status text is shown; one starting with Verbunden also marks the session
                // connected, a second path besides the session.started event.
                status = it
                if (it.startsWith("Verbunden")) {
                    connected = true
                    connecting = false
                    onActiveChange(true)
                }
            },
            {
                // Resets all three flags and reports inactive, but unlike the close callback it
                // starts no save.
                error = it
                status = "Nicht verbunden"
                connected = false
                connecting = false
                closing = false
                onActiveChange(false)
            },
            {
                // A negative value clears the figure to null, so the save goes out as unconfirmed.
                finalUsageSeconds = it.takeIf { value -> value >= 0 }
            },
            {
                connected = false
                connecting = false
                closing = false
                onActiveChange(false)
                // Only the value finalized counts as a clean end; any other value gets the
                // unconfirmed-duration status.
                status = if (it == "finalized") "Gespräch sauber beendet" else "Verbindung beendet · finale Dauer unbestätigt"
                // The save starts on every close, and costApproved is reset afterwards so the next
                // start needs the box ticked again.
                finishMemorySave()
                costApproved = false
            }
        )
    }

    fun startRtc() {
        val webView = liveWebView
        // Both the view and a finished page load are required; otherwise the attempt is undone and
        // inactive is reported.
        if (webView == null || !webReady) {
            error = "Die Sprachverbindung wird noch vorbereitet."
            connecting = false
            onActiveChange(false)
            return
        }
        error = null
        savedNotice = null
        // Clearing the session id, start time, usage, pending save and fragments keeps data from the
        // previous session out of this one's running time, transcript and save.
        activeSessionId = ""
        connectedAtMs = null
        elapsedSeconds = 0L
        finalUsageSeconds = null
        pendingSave = null
        fragments.clear()
        connecting = true
        connected = false
        closing = false
        // Reported active before any connection exists; each failure path reports false again.
        onActiveChange(true)
        status = "Mikrofon wird verbunden …"
        // Only starts media in the page; connected is set later by the bridge, not here.
        webView.evaluateJavascript("window.almaStartMedia()", null)
    }

    fun stopRtc() {
        // Does nothing while idle. Flags are cleared only by the bridge callbacks, not here.
        if (connected || connecting) {
            closing = true
            status = "Gespräch wird beendet …"
            liveWebView?.evaluateJavascript("window.almaStopMedia()", null)
        }
    }

    val microphonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRtc()
        } else {
            connecting = false
            onActiveChange(false)
            error = "Mikrofonzugriff wurde nicht erteilt."
        }
    }

    // Reruns when api changes; a successful load clears an earlier error, while a failure leaves
    // settings as they were.
    LaunchedEffect(api) {
        loading = true
        try {
            settings = api.providerSettings()
            error = null
        } catch (throwable: Exception) {
            error = throwable.message ?: "Live-Status konnte nicht geladen werden."
        }
        loading = false
    }

    // Restarts whenever either key changes and stops once the session is no longer connected. The
    // count is recomputed from wall-clock time each tick, so delays do not add up; e.g. connected
    // at 10_000 ms, now 75_500 ms gives 65 seconds, shown as 1:05.
    LaunchedEffect(connected, connectedAtMs) {
        while (connected && connectedAtMs != null) {
            connectedAtMs?.let {
                elapsedSeconds = ((System.currentTimeMillis() - it) / 1_000L).coerceAtLeast(0L)
            }
            delay(1_000)
        }
    }

    DisposableEffect(activity) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays for as long as
        // this page is shown.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // On leaving, media is stopped before the interface is removed and the WebView
            // destroyed, so the page cannot call back into disposed state. Its close callback can
            // then no longer arrive, so a running session is finished here.
            liveWebView?.evaluateJavascript("window.almaStopMedia()", null)
            if (connected || connecting) finishMemorySave()
            onActiveChange(false)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            liveWebView?.apply {
                removeJavascriptInterface("AndroidLive")
                destroy()
            }
        }
    }

    // Back is taken over only while a session is starting or running, and then ends it; when idle,
    // back passes on as usual.
    BackHandler(enabled = connected || connecting) {
        stopRtc()
    }

    val appSettings = settings
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Falls back to the default name until settings load.
        Text(
            "Live mit ${appSettings?.assistantName ?: "Alma Winter"}",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 21.sp,
            fontWeight = FontWeight.Medium
        )

        Card(
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Order matters: loading is checked first, and the null case covers a failed load,
                // after which appSettings is read without null checks.
                when {
                    loading -> CircularProgressIndicator(modifier = Modifier.size(26.dp))
                    appSettings == null -> Text(
                        "Anbietereinstellungen sind nicht erreichbar.",
                        color = MaterialTheme.colorScheme.error
                    )
                    appSettings.liveEnabled -> Text(
                        "${appSettings.liveModel} · bereit",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                    else -> Text(
                        "${appSettings.liveModel} · noch nicht freigeschaltet",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium
                    )
                }

                Text(
                    "Der Mikrofonstrom wird erst nach deinem Start geöffnet. Roh-Audio wird von der App nicht gespeichert.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Text(
                    buildString {
                        append("Der Startanteil umfasst mindestens 15 Sekunden und wird in die laufende Dauer eingerechnet. Kostenangaben sind eine lokale Schätzung, keine Anbieterrechnung.")
                        // The price line appears only when a startup price is known; a missing
                        // per-minute price shows as 0.00.
                        if (appSettings?.liveInitializationUsd != null) {
                            append(" Start ca. $${"%.4f".format(appSettings.liveInitializationUsd)} · danach ca. $${"%.2f".format(appSettings.liveUsdPerMinute ?: 0.0)}/Min.")
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                // capped also disables the start button further down, not only this warning.
                if (appSettings?.spendMode == "capped") {
                    Text(
                        "Live ist bei aktivem Kostenlimit derzeit gesperrt; der Server kann eine laufende Live-Verbindung noch nicht automatisch begrenzen.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both checkboxes lock while a session starts or runs, so consent and the save
                    // choice stay fixed for that session.
                    Checkbox(
                        checked = costApproved,
                        onCheckedChange = { costApproved = it },
                        enabled = !connected && !connecting
                    )
                    Text(
                        "Ich starte jetzt eine kostenpflichtige Live-Sitzung.",
                        fontSize = 13.sp
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = saveMemory,
                        onCheckedChange = { saveMemory = it },
                        enabled = !connected && !connecting
                    )
                    Text(
                        "Das Textprotokoll danach in Auris Gedächtnis speichern.",
                        fontSize = 13.sp
                    )
                }

                if (connecting || connected || closing) {
                    // Elapsed time and estimated cost appear only once connected; 65 seconds
                    // renders as 1:05 beside the status.
                    Text(
                        text = if (connected) {
                            "$status · ${elapsedSeconds / 60}:${(elapsedSeconds % 60).toString().padStart(2, '0')} · ca. $${"%.4f".format(estimatedLiveCost(appSettings, elapsedSeconds))} (Schätzung)"
                        } else {
                            status
                        },
                        fontWeight = FontWeight.Medium
                    )
                    Button(
                        onClick = ::stopRtc,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !closing
                    ) {
                        Text(if (closing) "Beendet …" else "Gespräch beenden")
                    }
                } else {
                    // The click checks consent, provider release and the secure-connection test in
                    // that order, each with its own message, before starting or asking for the
                    // microphone; enabled also requires a loaded page and no capped spend mode.
                    Button(
                        onClick = {
                            when {
                                !costApproved ->
                                    error = "Bestätige den kostenpflichtigen Sitzungsstart."
                                appSettings?.liveEnabled != true ->
                                    error = "Der Live-Anbieter ist noch nicht freigeschaltet."
                                !api.canUpdateProviderSettingsSecurely() ->
                                    error = "Live-Sitzungen sind nur über HTTPS erlaubt."
                                // With the permission already held, startRtc runs directly;
                                // otherwise the launcher above asks and starts on grant.
                                ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED -> startRtc()
                                else -> microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading &&
                            webReady &&
                            appSettings?.liveEnabled == true &&
                            appSettings.spendMode != "capped" &&
                            costApproved
                    ) {
                        Text("Gespräch starten")
                    }
                }

                OutlinedButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !connected && !connecting
                ) {
                    Text("Live-Anbieter freischalten")
                }
            }
        }

        error?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }
        savedNotice?.let { notice ->
            Text(
                notice,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp
            )
        }

        // Shown while a save is pending, both during the request and after a failure; the button
        // resends the same pendingSave.
        pendingSave?.let { save ->
            Text(
                "${save.turns.size} Gesprächsbeiträge warten auf die Speicherung.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            OutlinedButton(
                onClick = ::savePending,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Textprotokoll speichern")
            }
        }

        // Built from the live fragments on every recomposition, so the transcript grows as deltas
        // arrive.
        val turns = currentTurns()
        if (turns.isNotEmpty()) {
            Text("Textprotokoll", fontWeight = FontWeight.Medium)
            turns.forEach { turn ->
                val speaker = if (turn.speaker == "owner") "Du" else appSettings?.assistantName ?: "Alma"
                Text(
                    "$speaker: ${turn.text}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp
                )
            }
        }

        // Kept at 1 dp, so the WebView lives in the layout without taking visible space; it serves
        // only the page's script and media.
        AndroidView(
            modifier = Modifier.size(1.dp),
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // Storing the view lets startRtc, stopRtc and the dispose step reach it.
                    liveWebView = this
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    this.settings.javaScriptEnabled = true
                    // DOM storage, file and content access are off; only script is on.
                    this.settings.domStorageEnabled = false
                    this.settings.allowFileAccess = false
                    this.settings.allowContentAccess = false
                    this.settings.javaScriptCanOpenWindowsAutomatically = false
                    // Media may play without a gesture, since no one taps the 1 dp view.
                    this.settings.mediaPlaybackRequiresUserGesture = false
                    // The name AndroidLive must match the one removed on dispose.
                    addJavascriptInterface(bridge, "AndroidLive")
                    webChromeClient = object : WebChromeClient() {
                        // The page only gets microphone capture, and only once the app holds the permission.
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // A request must include audio capture and the app must already hold
                            // RECORD_AUDIO; the grant covers audio capture only, even if more was
                            // asked, and everything else is denied.
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources &&
                                ContextCompat.checkSelfPermission(viewContext, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                            } else {
                                request.deny()
                            }
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Sets webReady, which enables the start button and lets startRtc
                            // proceed.
                            webReady = true
                        }
                    }
                    // The page is read from assets and loaded under an https base URL, so it runs
                    // with an https origin instead of a data origin.
                    loadDataWithBaseURL(
                        "https://auri-appassets.local/",
                        viewContext.assets.open("alma-live.html").bufferedReader().use { it.readText() },
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
        )
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Returns 0 when neither price is positive. Otherwise the per-minute rate applies with a 15 second
 * minimum, and the startup price acts as a floor, not an add-on. Example: startup 0.05, rate
 * 0.30/min: at 10 s, 15 × 0.30 / 60 = 0.075, above 0.05, so 0.075; at 120 s it is 0.60.
 */
private fun estimatedLiveCost(settings: ProviderSettings?, elapsedSeconds: Long): Double {
    val startup = settings?.liveInitializationUsd ?: 0.0
    val rate = settings?.liveUsdPerMinute ?: 0.0
    if (startup <= 0.0 && rate <= 0.0) {
        return 0.0
    }
    return maxOf(startup, maxOf(elapsedSeconds, 15L) * rate / 60.0)
}

// Joins consecutive fragments of the same speaker that follow each other within 2.5 seconds.
private fun groupLiveFragments(fragments: List<LiveFragment>, sessionStartedAtMs: Long): List<LiveTurn> {
    // Mutable working copy: endMs grows and text is appended in place while fragments join.
    data class MutableTurn(val speaker: String, val startMs: Long, var endMs: Long, val text: StringBuilder)

    val groups = mutableListOf<MutableTurn>()
    // Sorted by start, then end; the sort is stable, so equal times keep arrival order. Example:
    // owner 0–1000 and owner 3000–4000 join, since 3000 ≤ 1000 + 2500, while one starting at 3501
    // opens a new turn.
    fragments.sortedWith(compareBy<LiveFragment> { it.startMs }.thenBy { it.endMs }).forEach { fragment ->
        val last = groups.lastOrNull()
        if (last != null && last.speaker == fragment.speaker && fragment.startMs <= last.endMs + 2_500L) {
            last.text.append(fragment.text)
            // maxOf keeps the turn's end from shrinking when a joined fragment ends earlier.
            last.endMs = maxOf(last.endMs, fragment.endMs)
        } else {
            groups.add(MutableTurn(fragment.speaker, fragment.startMs, fragment.endMs, StringBuilder(fragment.text)))
        }
    }
    // Each turn's timestamp is the session start plus the turn's start offset, formatted as an
    // ISO-8601 instant in UTC; a turn at 2500 ms lies 2.5 seconds after the start.
    val formatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)
    return groups.map { turn ->
        LiveTurn(
            turn.speaker,
            turn.text.toString(),
            formatter.format(Instant.ofEpochMilli(sessionStartedAtMs + turn.startMs))
        )
    }
}
