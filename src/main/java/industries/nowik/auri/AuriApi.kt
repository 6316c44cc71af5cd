/*
 * Client for a JSON HTTP backend covering login, status, provider settings, live voice sessions,
 * offices, chat, books, an inbox and audio transcription. Most public calls go through request(),
 * which runs on the IO dispatcher, checks the base URL, adds the bearer token, sends a JSON body
 * and parses the reply as JSON. Any non-2xx reply becomes an IllegalStateException carrying the
 * German text from errorMessage(). transcribe() repeats the same flow on its own because it
 * uploads a file. The private to* helpers map reply arrays into model types, skipping entries that
 * are not objects and filling missing fields with defaults.
 */
package industries.nowik.auri

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The token is optional; when it is null, neither request() nor transcribe() sends an
 * Authorization header.
 */
class AuriApi(baseUrl: String, private val token: String? = null) {
  private val base = baseUrl.trim().trimEnd('/')
  /**
   * One client per instance: 12 s to connect, 90 s per read, and at most 100 s for a whole call,
   * which also bounds audio uploads.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(90, TimeUnit.SECONDS)
    .callTimeout(100, TimeUnit.SECONDS)
    .build()

  /**
   * Runs the same check that request() applies when requiresTls is set, so the UI can ask first
   * instead of catching the failure.
   */
  fun canUpdateProviderSettingsSecurely(): Boolean = providerSecretMayBeSent(base)

  /**
   * Both require() checks throw IllegalArgumentException before any network traffic, so a bad base
   * URL never reaches the server.
   */
  private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, requiresTls: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
    require(isAllowedBase()) { "Bitte eine HTTPS-Serveradresse eintragen." }
    require(!requiresTls || providerSecretMayBeSent(base)) { "Schlüssel und Einstellungen dürfen nur über HTTPS übertragen werden." }
    // The URL is plain concatenation, so callers pass ids inside a path through urlPart().
    val builder = Request.Builder().url(base + path).header("Accept", "application/json")
    if (token != null) builder.header("Authorization", "Bearer $token")
    // When body is null, "{}" is sent for PUT and POST; GET and DELETE never use bodyText.
    val bodyText = body?.toString() ?: "{}"
    // Any method other than PUT, POST or DELETE falls back to GET.
    when (method) {
      "PUT" -> builder.put(bodyText.toRequestBody("application/json; charset=utf-8".toMediaType()))
      "POST" -> builder.post(bodyText.toRequestBody("application/json; charset=utf-8".toMediaType()))
      "DELETE" -> builder.delete()
      else -> builder.get()
    }
    // execute() blocks, which is why the whole function runs inside withContext(Dispatchers.IO);
    // use closes the response in every case.
    client.newCall(builder.build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      // A body that is not valid JSON is treated as an empty object.
      val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
      // On success the parsed object is returned, and it may be empty if the body was not JSON.
      if (!response.isSuccessful) error(errorMessage(json, response.code))
      json
    }
  }

  /**
   * getString throws JSONException when the reply has no token, so a 2xx reply without one still
   * fails.
   */
  suspend fun login(password: String): String = request(
    "/api/auth/login",
    "POST",
    JSONObject().put("password", password)
  ).getString("token")

  /**
   * Returns "Verbunden" when the reply carries no ownerId.
   */
  suspend fun me(): String = request("/api/auth/me").optString("ownerId", "Verbunden")

  /**
   * The two limit fields become null when the key is missing or JSON null, which keeps "no limit"
   * apart from 0.0; spent amounts default to 0.0.
   */
  suspend fun status(): ApiStatus {
    val response = request("/api/status/provider")
    val providers = response.optJSONObject("providers") ?: JSONObject()
    val cost = response.optJSONObject("cost") ?: JSONObject()
    return ApiStatus(
      textModel = providers.optJSONObject("text")?.optString("model", "unbekannt") ?: "unbekannt",
      externalCallsEnabled = providers.optBoolean("externalCallsEnabled"),
      dailyLimitUsd = if (providers.isNull("dailyLimitUsd")) null else providers.optDouble("dailyLimitUsd", 0.0),
      remainingUsd = if (cost.isNull("remainingUsd")) null else cost.optDouble("remainingUsd", 0.0),
      spentTodayUsd = cost.optDouble("spentUsd", 0.0),
      spentMonthUsd = cost.optDouble("monthlySpentUsd", 0.0),
      spendMode = providers.optString("spendMode", "capped")
    )
  }

  suspend fun providerSettings(): ProviderSettings {
    val response = request("/api/settings/providers")
    // Takes the first entry whose id is "openai"; a missing array or no match gives an empty
    // object, so every field below takes its default.
    val provider = response.optJSONArray("providers")?.let { providers ->
      (0 until providers.length()).mapNotNull { providers.optJSONObject(it) }
        .firstOrNull { it.optString("id") == "openai" }
    } ?: JSONObject()
    val live = response.optJSONObject("live") ?: JSONObject()
    // optDouble without a default returns NaN for a present but non-numeric value, so the nullable
    // doubles here can be NaN.
    return ProviderSettings(
      configured = provider.optBoolean("configured"),
      enabled = provider.optBoolean("enabled"),
      model = provider.optString("model", "gpt-6-luna"),
      allowedModels = toStrings(provider.optJSONArray("allowedModels")),
      spendMode = provider.optString("spendMode", "observe"),
      dailyLimitUsd = if (provider.isNull("dailyLimitUsd")) null else provider.optDouble("dailyLimitUsd"),
      projectHardLimitConfirmed = provider.optBoolean("projectHardLimitConfirmed"),
      assistantName = response.optString("assistantName", "Alma Winter"),
      liveConfigured = live.optBoolean("configured"),
      liveEnabled = live.optBoolean("enabled"),
      liveModel = live.optString("model", "GPT-Live"),
      liveInitializationUsd = if (live.isNull("initializationEstimatedUsd")) null else live.optDouble("initializationEstimatedUsd"),
      liveUsdPerMinute = if (live.isNull("estimatedUsdPerMinute")) null else live.optDouble("estimatedUsdPerMinute")
    )
  }

  suspend fun saveProviderSettings(
    assistantName: String,
    apiKey: String,
    enabled: Boolean,
    model: String,
    spendMode: String,
    dailyLimitUsd: Double?,
    projectHardLimitConfirmed: Boolean
  ): ProviderSettings {
    val body = JSONObject()
      .put("assistantName", assistantName)
      .put("enabled", enabled)
      .put("model", model)
      .put("spendMode", spendMode)
      .put("projectHardLimitConfirmed", projectHardLimitConfirmed)
    // A null limit is left out of the body rather than sent as JSON null.
    if (dailyLimitUsd != null) body.put("dailyLimitUsd", dailyLimitUsd)
    // A blank apiKey is not sent at all, so the PUT never carries an empty key.
    if (apiKey.isNotBlank()) body.put("apiKey", apiKey)
    // The PUT reply is discarded and settings are read again with a GET, so the caller gets what
    // the server now holds.
    request("/api/settings/providers/openai", "PUT", body, requiresTls = true)
    return providerSettings()
  }

  suspend fun deleteProviderSettings(): ProviderSettings {
    // Like the save path, this needs TLS and then re-reads settings after the DELETE.
    request("/api/settings/providers/openai", "DELETE", requiresTls = true)
    return providerSettings()
  }

  suspend fun createLiveSession(offerSdp: String): LiveSdpAnswer {
    // request() is not called with requiresTls here, so this line is the only TLS gate for the SDP
    // offer.
    require(providerSecretMayBeSent(base)) { "Live-Sprachsitzungen sind nur über HTTPS erlaubt." }
    // Rejects blank offers and offers over 65,536 characters before any request is made.
    require(offerSdp.isNotBlank() && offerSdp.length <= 65_536) { "Das Sprachangebot ist ungültig oder zu groß." }
    val response = request("/api/live/sessions", "POST", JSONObject().put("sdp", offerSdp))
    val session = response.optJSONObject("session") ?: JSONObject()
    val transport = response.optJSONObject("transport") ?: JSONObject()
    // After this check getString below cannot throw; the session id falls back to an empty string
    // when missing.
    require(transport.optString("type") == "webrtc" && transport.optString("sdp").isNotBlank()) {
      "Auri hat keine gültige Sprachverbindung zurückgegeben."
    }
    return LiveSdpAnswer(session.optString("id"), transport.getString("sdp"))
  }

  suspend fun finishLiveSession(sessionId: String, turns: List<LiveTurn>, usageSeconds: Double?): JSONObject {
    require(sessionId.isNotBlank()) { "Live-Sitzungskennung fehlt." }
    val events = JSONArray()
    turns.forEach { turn ->
      events.put(JSONObject()
        .put("speaker", turn.speaker)
        .put("text", turn.text)
        .put("createdAt", turn.createdAt))
    }
    val body = JSONObject().put("events", events)
    // usageSeconds is sent only when finite and non-negative; NaN, infinities and negatives are
    // dropped without error.
    if (usageSeconds != null && usageSeconds.isFinite() && usageSeconds >= 0) {
      body.put("usageSeconds", usageSeconds)
    }
    return request("/api/live/sessions/${urlPart(sessionId)}/finish", "POST", body)
  }

  suspend fun offices(): List<Office> = toOffices(request("/api/offices").optJSONArray("offices"))

  suspend fun submitOfficeTask(officeId: String, text: String): JSONObject {
    val response = request(
      "/api/offices/${urlPart(officeId)}/tasks",
      "POST",
      JSONObject().put("text", text)
    )
    // Falls back to the whole reply when it has no "task" object.
    return response.optJSONObject("task") ?: response
  }

  suspend fun sendChat(text: String): ChatReply {
    val response = request("/api/chat", "POST", JSONObject().put("text", text))
    return ChatReply(
      text = response.optString("reply", ""),
      questions = toQuestions(response.optJSONArray("questions"))
    )
  }

  suspend fun books(): List<Book> = toBooks(request("/api/books").optJSONArray("books"))

  suspend fun createBook(title: String, topic: String): Book {
    val response = request("/api/books", "POST", JSONObject().put("title", title).put("topic", topic))
    // Uses the nested "book" object if present, otherwise the reply itself.
    return toBook(response.optJSONObject("book") ?: response)
  }

  suspend fun addEntry(bookId: String, text: String): ChatReply {
    val response = request("/api/books/${urlPart(bookId)}/entries", "POST", JSONObject().put("text", text))
    return ChatReply(
      text = response.optString("draft", response.optString("entry", "Eintrag gespeichert.")),
      questions = toQuestions(response.optJSONArray("questions"))
    )
  }

  suspend fun questions(bookId: String): List<Question> =
    toQuestions(request("/api/books/${urlPart(bookId)}/questions").optJSONArray("questions"))

  /**
   * The query string always asks for unassigned items only.
   */
  suspend fun inbox(): List<InboxItem> =
    toInboxItems(request("/api/ghostwriter/inbox?status=unassigned").optJSONArray("items"))

  suspend fun assignInboxItem(itemId: String, bookId: String): JSONObject {
    val response = request(
      "/api/ghostwriter/inbox/${urlPart(itemId)}/assign",
      "POST",
      JSONObject().put("bookId", bookId)
    )
    // Returns an empty object when the reply has no "assignment".
    return response.optJSONObject("assignment") ?: JSONObject()
  }

  /**
   * Sends the file itself as the body under the same base URL check as request(), but with no
   * TLS-only requirement; the filename header is always "auri-walk.m4a" and the book header is
   * added only when bookId is given.
   */
  suspend fun transcribe(file: File, bookId: String?): ChatReply = withContext(Dispatchers.IO) {
    require(isAllowedBase()) { "Bitte eine HTTPS-Serveradresse eintragen." }
    val media = file.asRequestBody("audio/mp4".toMediaType())
    val builder = Request.Builder()
      .url("$base/api/audio/transcribe")
      .header("Accept", "application/json")
      .header("X-Audio-Filename", "auri-walk.m4a")
      .header("Content-Type", "audio/mp4")
      .post(media)
    if (token != null) builder.header("Authorization", "Bearer $token")
    if (bookId != null) builder.header("X-Book-Id", bookId)
    client.newCall(builder.build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      // As in request(), a body that is not valid JSON is treated as an empty object.
      val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
      if (!response.isSuccessful) error(errorMessage(json, response.code))
      ChatReply(
        text = json.optString("transcript", "Audio verarbeitet."),
        questions = toQuestions(json.optJSONArray("questions"))
      )
    }
  }

  /**
   * A missing array yields an empty list; a question without an id gets its array index as id, so
   * the third entry becomes "2".
   */
  private fun toQuestions(value: JSONArray?): List<Question> = (0 until (value?.length() ?: 0)).mapNotNull { index ->
    value?.optJSONObject(index)?.let { Question(it.optString("id", index.toString()), it.optString("text")) }
  }

  private fun toBooks(value: JSONArray?): List<Book> = (0 until (value?.length() ?: 0)).mapNotNull { index ->
    value?.optJSONObject(index)?.let { toBook(it) }
  }

  private fun toInboxItems(value: JSONArray?): List<InboxItem> = (0 until (value?.length() ?: 0)).mapNotNull { index ->
    value?.optJSONObject(index)?.let {
      InboxItem(
        id = it.optString("id"),
        text = it.optString("text"),
        eventKind = it.optString("eventKind"),
        createdAt = it.optString("createdAt")
      )
    }
  }

  private fun toOffices(value: JSONArray?): List<Office> = (0 until (value?.length() ?: 0)).mapNotNull { index ->
    value?.optJSONObject(index)?.let { office ->
      Office(
        id = office.optString("id"),
        version = office.optString("version"),
        status = office.optString("status"),
        purpose = office.optString("purpose"),
        dataScope = office.optString("dataScope"),
        capabilities = toStrings(office.optJSONArray("capabilities"))
      )
    }
  }

  /**
   * Blank strings are dropped, so an array like ["a", "", "b"] yields ["a", "b"].
   */
  private fun toStrings(value: JSONArray?): List<String> = (0 until (value?.length() ?: 0)).mapNotNull { index ->
    value?.optString(index)?.takeIf { it.isNotBlank() }
  }

  private fun toBook(value: JSONObject): Book =
    Book(value.optString("id"), value.optString("title"), value.optString("topic"), value.optString("outline"))

  /**
   * Form-encodes the value as UTF-8 so that ids containing '/' or '?' cannot change the path.
   */
  private fun urlPart(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

  // Plain HTTP is only accepted for the emulator host in debug builds.
  private fun isAllowedBase(): Boolean =
    base.startsWith("https://") || (BuildConfig.DEBUG && base.startsWith("http://10.0.2.2"))

  /**
   * Known error codes map to fixed German messages. Otherwise the server's non-blank "message" is
   * used, and failing that "Serverfehler 503" for status 503, which is also the result when the
   * body was not JSON.
   */
  private fun errorMessage(json: JSONObject, status: Int): String {
    val error = json.optJSONObject("error") ?: JSONObject()
    return when (error.optString("code")) {
      "daily_cost_limit_reached" -> "Das Tageslimit für externe Dienste ist erreicht. Deine Aufnahme wurde nicht verarbeitet."
      "audio_duration_unavailable" -> "Die Aufnahmedauer konnte nicht geprüft werden. Es wurde nichts an einen Anbieter gesendet."
      "provider_not_configured" -> "Die Spracherkennung ist noch nicht eingerichtet. Die Aufnahme wurde nicht übertragen; du kannst sie verwerfen."
      "https_required" -> "Einstellungen können nur über eine verschlüsselte HTTPS-Verbindung geändert werden."
      "provider_not_enabled" -> "Live-Sprachausgabe ist noch nicht aktiviert. Öffne Modell & Anbieter, um den Status zu prüfen."
      else -> error.optString("message").takeIf { it.isNotBlank() } ?: "Serverfehler $status"
    }
  }
}
