/*
 * Deletes the stored provider settings through the API and copies the server's answer into Compose
 * form state. On success it switches external calls off and empties the key field; on failure it
 * shows an error instead.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState

private suspend fun runDeleteProviderSettings(
    api: AuriApi,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    apiKey: MutableState<String>,
    enabled: MutableState<Boolean>,
    settings: MutableState<ProviderSettings?>
) {
    // Old messages are cleared before the call, so only this run's outcome is shown.
    saving.value = true
    error.value = null
    notice.value = null
    try {
        settings.value = api.deleteProviderSettings()
        enabled.value = false
        apiKey.value = ""
        notice.value = "API-Schlüssel entfernt; externe Modellaufrufe sind ausgeschaltet."
    } catch (e: Exception) {
        // The fallback text is used when the exception has no message.
        error.value = e.message ?: "Schlüssel konnte nicht entfernt werden."
    }
    saving.value = false
}
