/*
 * Rechecks the session by fetching the owner and calling status, then sets the status line to
 * connected or interrupted.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState

internal suspend fun refreshSession(
    api: AuriApi,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    owner: MutableState<String>,
    status: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        owner.value = api.me()
        // The result is ignored; only an exception matters, and it marks the connection
        // interrupted.
        api.status()
        status.value = "Verbunden · ${owner.value}"
    } catch (e: Exception) {
        error.value = e.message
        status.value = "Verbindung unterbrochen"
    }
    busy.value = false
}
