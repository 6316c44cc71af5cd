/*
 * Checks provider form input and returns the first problem as a German message, or null when it is
 * valid.
 */
package industries.nowik.auri

/**
 * Checks run in order and the first match wins. Model, premium approval, mode and key are checked
 * even when the provider is disabled; cost confirmations and the limit are checked only when it is
 * enabled.
 */
fun providerSettingsIssue(input: ProviderSettingsInput): String? = when {
    input.model !in input.allowedModels -> "Dieses Modell ist nicht freigegeben."
    input.model == "gpt-6-sol" && !input.premiumModelApproved -> "GPT-6 Sol braucht eine eigene Freigabe."
    input.spendMode !in setOf("capped", "observe") -> "Wähle einen gültigen Kostenmodus."
    !input.keyConfigured && input.apiKey.isBlank() -> "Hinterlege zuerst einen API-Schlüssel."
    !input.enabled -> null
    input.spendMode == "observe" && !input.paidUsageApproved ->
        "Bestätige, dass externe Modellaufrufe Kosten verursachen und hier keine feste Tagesobergrenze gilt."
    input.spendMode == "capped" && !input.hardLimitConfirmed ->
        "Bestätige das Ausgabenlimit im Anbieterprojekt."
    input.spendMode == "capped" -> {
        val limit = input.dailyLimit.toDoubleOrNull()
        // Example: "0" or "abc" fails, "5.5" passes.
        if (limit == null || !limit.isFinite() || limit <= 0) "Gib ein Tageslimit größer als 0 ein." else null
    }
    else -> null
}

/**
 * Surrounding whitespace and letter case are ignored.
 */
fun providerSecretMayBeSent(baseUrl: String): Boolean =
    baseUrl.trim().startsWith("https://", ignoreCase = true)
