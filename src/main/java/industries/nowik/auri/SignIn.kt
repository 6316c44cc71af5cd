/*
 * Logs in with the entered password and stores the returned token, then uses a client built with
 * that token to look up the owner and mark the session connected.
 */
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
        val newToken = AuriApi(baseUrl.value).login(password.value)
        token.value = newToken
        val ownerId = AuriApi(baseUrl.value, newToken).me()
        owner.value = ownerId
        status.value = "Verbunden · $ownerId"
        // Cleared only after both calls succeed, so a failed attempt keeps the typed password.
        password.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Verbindung fehlgeschlagen"
        status.value = "Nicht verbunden"
    }
    busy.value = false
}
