/*
 * Sends the settings form to the API, then writes the server's stored values back into the form
 * fields. Whatever the outcome, it clears the key and both one-time approvals.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import java.util.Locale

private suspend fun runSaveProviderSettings(
    api: AuriApi,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    apiKey: MutableState<String>,
    assistantName: MutableState<String>,
    enabled: MutableState<Boolean>,
    model: MutableState<String>,
    spendMode: MutableState<String>,
    dailyLimit: MutableState<String>,
    hardLimitConfirmed: MutableState<Boolean>,
    settings: MutableState<ProviderSettings?>,
    paidUsageApproved: MutableState<Boolean>,
    premiumModelApproved: MutableState<Boolean>
) {
    saving.value = true
    error.value = null
    notice.value = null
    try {
        settings.value = api.saveProviderSettings(
            assistantName = assistantName.value.trim(),
            apiKey = apiKey.value,
            enabled = enabled.value,
            model = model.value,
            spendMode = spendMode.value,
            dailyLimitUsd = if (spendMode.value == "capped") dailyLimit.value.toDoubleOrNull() else null,
            projectHardLimitConfirmed = spendMode.value == "capped" && hardLimitConfirmed.value
        )
        // Server values replace the typed ones, so the form shows what was actually stored.
        settings.value?.let { saved ->
            assistantName.value = saved.assistantName
            hardLimitConfirmed.value = saved.projectHardLimitConfirmed
            // Locale.US keeps a dot separator, for example 12.5 becomes "12.50"; a null limit
            // gives an empty field.
            dailyLimit.value = saved.dailyLimitUsd?.let { String.format(Locale.US, "%.2f", it) }.orEmpty()
        }
        notice.value = "Einstellungen gespeichert. Der API-Schlüssel wurde aus dem Formular entfernt."
    } catch (e: Exception) {
        error.value = e.message ?: "Einstellungen konnten nicht gespeichert werden."
    } finally {
        apiKey.value = ""
        paidUsageApproved.value = false
        premiumModelApproved.value = false
        saving.value = false
    }
}
