package industries.nowik.auri

import androidx.compose.runtime.MutableState

internal suspend fun signIn(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    baseUrl: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    owner: MutableState<String>,
    status: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        val t = AuriApi(baseUrl.value).login(password.value)
        token.value = t
        // The second client carries the fresh token. The password is cleared only after both calls
        // succeed, so it stays for a retry.
        val us = AuriApi(baseUrl.value, t).me()
        owner.value = us
        status.value = "Verbunden · $us"
        password.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Verbindung fehlgeschlagen"
        status.value = "Nicht verbunden"
    }
    busy.value = false
}
