// Stand-in for the Auri server, which can't be had here: HTTPS on loopback with a self-signed
// certificate for localhost, its data in memory, the routes that AuriApi calls. Where the real
// server would ask a language, speech or realtime-voice model, it answers with a plain text
// computed from the request.
package auri.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server stand-in. Its settings are [password], [port] (0 takes a free one) and [ownerId];
 * the live provider is switched on by [liveEnabled].
 */
class AuriServer(private val password: String, port: Int = 0, val ownerId: String = "owner") : AutoCloseable {
    private val certificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .duration(30, TimeUnit.DAYS)
        .build()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = mutableSetOf<String>()
    private val books = linkedMapOf<String, StoredBook>()
    private val inbox = mutableListOf<InboxEntry>()
    private val offices = JSONArray(javaClass.getResource("/offices.json")!!.readText())
    private val finishedSessions = mutableMapOf<String, JSONArray?>()
    private var spentUsd = 0.0
    private var counter = 0

    var apiKey: String? = null
    var enabled = false
    var model = "gpt-6-luna"
    var spendMode = "observe"
    var dailyLimitUsd: Double? = null
    var projectHardLimitConfirmed = false
    var assistantName = "Alma Winter"
    var liveEnabled = false

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://localhost:$port"

    init {
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Writes the certificate into a PKCS12 trust store that a client can trust. */
    fun writeTrustStore(file: File, storePassword: String): File {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("auri-localhost", certificate.certificate)
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { store.store(it, storePassword.toCharArray()) }
        return file
    }

    /** Forgets the office [id], as when the server drops it. */
    @Synchronized
    fun removeOffice(id: String) {
        (0 until offices.length()).firstOrNull { offices.getJSONObject(it).optString("id") == id }?.let { offices.remove(it) }
    }

    /** The turns of each finished live session. */
    @Synchronized
    fun finishedLiveTurns(): List<JSONArray> = finishedSessions.values.filterNotNull()

    override fun close() = server.stop(0)

    /** A book with its growing draft and its open questions. */
    private class StoredBook(val id: String, val title: String, val topic: String) {
        val draft = StringBuilder()
        val questions = mutableListOf<JSONObject>()
        fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("topic", topic).put("outline", draft.toString())
    }

    /** A thought in the inbox; it leaves the unassigned list once it has a book. */
    private class InboxEntry(val id: String, val text: String, val eventKind: String, val createdAt: String) {
        var bookId: String? = null
    }

    /** An error answer with its HTTP status and code. */
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val body = exchange.requestBody.readBytes()
            synchronized(this) { 200 to route(exchange, body) }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", JSONObject().put("code", failure.code).put("message", failure.message))
        } catch (e: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "bad_request").put("message", "Ungültige Anfrage: ${e.message}"))
        }
        val bytes = response.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(response.first, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, body: ByteArray): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        fun json() = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
        if (method == "POST" && path == listOf("api", "auth", "login")) return login(json().optString("password"))
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (auth.removePrefix("Bearer ") !in tokens) throw Failure(401, "unauthorized", "Bitte erneut anmelden.")
        return when {
            method == "GET" && path == listOf("api", "auth", "me") -> JSONObject().put("ownerId", ownerId)
            method == "GET" && path == listOf("api", "status", "provider") -> providerStatus()
            method == "GET" && path == listOf("api", "settings", "providers") -> providerSettings()
            method == "PUT" && path == listOf("api", "settings", "providers", "openai") -> saveSettings(json())
            method == "DELETE" && path == listOf("api", "settings", "providers", "openai") -> deleteKey()
            method == "POST" && path == listOf("api", "chat") -> chat(json().getString("text"))
            method == "GET" && path == listOf("api", "books") -> JSONObject().put("books", JSONArray(books.values.map { it.toJson() }))
            method == "POST" && path == listOf("api", "books") -> createBook(json())
            method == "POST" && path.size == 4 && path[1] == "books" && path[3] == "entries" -> addEntry(book(path[2]), json().getString("text"))
            method == "GET" && path.size == 4 && path[1] == "books" && path[3] == "questions" ->
                JSONObject().put("questions", JSONArray(book(path[2]).questions))
            method == "GET" && path == listOf("api", "ghostwriter", "inbox") -> unassignedInbox()
            method == "POST" && path.size == 5 && path[1] == "ghostwriter" && path[4] == "assign" -> assign(path[3], json().getString("bookId"))
            method == "POST" && path == listOf("api", "audio", "transcribe") -> transcribe(body)
            method == "GET" && path == listOf("api", "offices") -> JSONObject().put("offices", offices)
            method == "POST" && path.size == 4 && path[1] == "offices" && path[3] == "tasks" -> officeTask(path[2], json().getString("text"))
            method == "POST" && path == listOf("api", "live", "sessions") -> startLive(json().getString("sdp"))
            method == "POST" && path.size == 5 && path[1] == "live" && path[4] == "finish" -> finishLive(path[3], json())
            else -> throw Failure(404, "not_found", "Unbekannter Pfad: ${exchange.requestURI.path}")
        }
    }

    private fun nextId(prefix: String) = "$prefix-${++counter}"

    private fun login(given: String): JSONObject {
        if (given != password) throw Failure(401, "invalid_password", "Das Passwort stimmt nicht.")
        val token = UUID.randomUUID().toString()
        tokens += token
        return JSONObject().put("token", token)
    }

    private fun externalCallsEnabled() = enabled && apiKey != null

    private fun remainingUsd(): Double? = dailyLimitUsd?.takeIf { spendMode == "capped" }?.let { maxOf(0.0, it - spentUsd) }

    private fun providerStatus(): JSONObject = JSONObject()
        .put("providers", JSONObject()
            .put("text", JSONObject().put("model", model))
            .put("externalCallsEnabled", externalCallsEnabled())
            .put("dailyLimitUsd", if (spendMode == "capped") dailyLimitUsd ?: JSONObject.NULL else JSONObject.NULL)
            .put("spendMode", spendMode))
        .put("cost", JSONObject()
            .put("spentUsd", spentUsd)
            .put("monthlySpentUsd", spentUsd)
            .put("remainingUsd", remainingUsd() ?: JSONObject.NULL))

    private fun providerSettings(): JSONObject = JSONObject()
        .put("assistantName", assistantName)
        .put("providers", JSONArray().put(JSONObject()
            .put("id", "openai")
            .put("configured", apiKey != null)
            .put("enabled", externalCallsEnabled())
            .put("model", model)
            .put("allowedModels", JSONArray(listOf("gpt-6-luna", "gpt-6-sol")))
            .put("spendMode", spendMode)
            .put("dailyLimitUsd", dailyLimitUsd ?: JSONObject.NULL)
            .put("projectHardLimitConfirmed", projectHardLimitConfirmed)))
        .put("live", JSONObject()
            .put("configured", apiKey != null)
            .put("enabled", liveEnabled)
            .put("model", "GPT-Live")
            .put("initializationEstimatedUsd", LIVE_START_USD)
            .put("estimatedUsdPerMinute", LIVE_USD_PER_MINUTE))

    private fun saveSettings(body: JSONObject): JSONObject {
        val newModel = body.optString("model", model)
        if (newModel !in listOf("gpt-6-luna", "gpt-6-sol")) throw Failure(400, "model_not_allowed", "Dieses Modell ist nicht freigegeben.")
        val newMode = body.optString("spendMode", spendMode)
        if (newMode !in listOf("capped", "observe")) throw Failure(400, "invalid_spend_mode", "Unbekannter Kostenmodus.")
        body.optString("apiKey").takeIf { it.isNotBlank() }?.let { apiKey = it }
        assistantName = body.optString("assistantName", assistantName).ifBlank { assistantName }
        enabled = body.optBoolean("enabled", enabled)
        model = newModel
        spendMode = newMode
        dailyLimitUsd = if (body.has("dailyLimitUsd")) body.getDouble("dailyLimitUsd") else null
        projectHardLimitConfirmed = body.optBoolean("projectHardLimitConfirmed")
        return providerSettings()
    }

    private fun deleteKey(): JSONObject {
        apiKey = null
        enabled = false
        return providerSettings()
    }

    private fun question(text: String) = JSONObject().put("id", nextId("frage")).put("text", text)

    private fun addToInbox(text: String, eventKind: String) {
        inbox += InboxEntry(nextId("gedanke"), text, eventKind, Instant.now().toString())
    }

    /**
     * Where the real server would have a language model answer, this stub replies with "Notiert:"
     * plus the text and always returns exactly one question built from the text's first 40
     * characters.
     */
    private fun chat(text: String): JSONObject {
        addToInbox(text, "chat")
        return JSONObject()
            .put("reply", "Notiert: $text")
            .put("questions", JSONArray().put(question("Was bedeutet dir „${text.take(40)}“?")))
    }

    private fun createBook(body: JSONObject): JSONObject {
        val title = body.optString("title").trim()
        if (title.isEmpty()) throw Failure(400, "title_required", "Ein Buch braucht einen Titel.")
        val book = StoredBook(nextId("buch"), title, body.optString("topic").trim())
        books[book.id] = book
        return JSONObject().put("book", book.toJson())
    }

    private fun book(id: String) = books[id] ?: throw Failure(404, "book_not_found", "Dieses Buch gibt es nicht.")

    private fun growDraft(book: StoredBook, text: String): JSONObject {
        if (book.draft.isNotEmpty()) book.draft.append("\n\n")
        book.draft.append(text)
        return question("Wie geht es nach „${text.take(40)}“ in „${book.title}“ weiter?").also { book.questions += it }
    }

    private fun addEntry(book: StoredBook, text: String): JSONObject {
        growDraft(book, text)
        return JSONObject().put("draft", book.draft.toString()).put("questions", JSONArray(book.questions))
    }

    private fun unassignedInbox() = JSONObject().put("items", JSONArray(inbox.filter { it.bookId == null }.map {
        JSONObject().put("id", it.id).put("text", it.text).put("eventKind", it.eventKind).put("createdAt", it.createdAt)
    }))

    private fun assign(itemId: String, bookId: String): JSONObject {
        val item = inbox.firstOrNull { it.id == itemId && it.bookId == null } ?: throw Failure(404, "item_not_found", "Dieser Gedanke ist nicht mehr offen.")
        val book = book(bookId)
        item.bookId = book.id
        val question = growDraft(book, item.text)
        return JSONObject().put("assignment", JSONObject().put("draft", book.draft.toString()).put("question", question))
    }

    /**
     * The real server would have a speech model transcribe the audio. This stub never looks at the
     * audio's content: the transcript names only the byte count, so 2048 bytes give "Sprachnotiz
     * mit 2048 Bytes".
     */
    private fun transcribe(audio: ByteArray): JSONObject {
        if (apiKey == null) throw Failure(409, "provider_not_configured", "Kein Anbieter eingerichtet.")
        val transcript = "Sprachnotiz mit ${audio.size} Bytes"
        addToInbox(transcript, "voice")
        return JSONObject().put("transcript", transcript).put("questions", JSONArray().put(question("Was wolltest du mit der Sprachnotiz festhalten?")))
    }

    /**
     * Where the real server would hand the task to a model, this stub marks it "erledigt" at once.
     * Its result is just the office's purpose joined with the text.
     */
    private fun officeTask(officeId: String, text: String): JSONObject {
        val office = (0 until offices.length()).map { offices.getJSONObject(it) }.firstOrNull { it.optString("id") == officeId }
            ?: throw Failure(404, "office_not_found", "Dieses Büro gibt es nicht.")
        return JSONObject().put("task", JSONObject()
            .put("id", nextId("auftrag"))
            .put("officeId", officeId)
            .put("text", text)
            .put("status", "erledigt")
            .put("result", "${office.optString("purpose")}: „$text“ angenommen"))
    }

    /**
     * No realtime-voice model is reached and no media connection is opened. The stub only records
     * the new session id as unfinished and returns an edited copy of the offer.
     */
    private fun startLive(offer: String): JSONObject {
        if (!liveEnabled) throw Failure(409, "provider_not_enabled", "Live ist nicht aktiviert.")
        val id = nextId("live")
        finishedSessions[id] = null
        // The answer mirrors the offer's media lines and takes the active DTLS role.
        val answer = offer.replace("a=setup:actpass", "a=setup:active")
        return JSONObject()
            .put("session", JSONObject().put("id", id))
            .put("transport", JSONObject().put("type", "webrtc").put("sdp", answer))
    }

    private fun finishLive(id: String, body: JSONObject): JSONObject {
        if (!finishedSessions.containsKey(id)) throw Failure(404, "session_not_found", "Diese Live-Sitzung gibt es nicht.")
        val events = body.optJSONArray("events") ?: JSONArray()
        finishedSessions[id] = events
        (0 until events.length()).map { events.getJSONObject(it) }.forEach { addToInbox(it.optString("text"), "live") }
        if (body.has("usageSeconds")) spentUsd += maxOf(LIVE_START_USD, body.getDouble("usageSeconds") * LIVE_USD_PER_MINUTE / 60)
        return JSONObject().put("session", JSONObject().put("id", id).put("status", "finished").put("turns", events.length()))
    }

    companion object {
        const val LIVE_START_USD = 0.02
        const val LIVE_USD_PER_MINUTE = 0.3
    }
}

/**
 * Runs the stand-in on its own: `-Dauri.password`, `-Dauri.port` (8443) and `-Dauri.truststore`
 * (target/auri-server/truststore.p12, password "changeit") are its settings.
 */
fun main() {
    val password = System.getProperty("auri.password") ?: error("Bitte -Dauri.password setzen.")
    val server = AuriServer(password, System.getProperty("auri.port", "8443").toInt())
    val trustStore = server.writeTrustStore(File(System.getProperty("auri.truststore", "target/auri-server/truststore.p12")), "changeit")
    println("Auri-Server läuft auf ${server.baseUrl}; Zertifikat in ${trustStore.absolutePath}")
    Thread.currentThread().join()
}
