/*
 * Bundles model choice, key state, spend mode, daily limit and approval flags into one immutable
 * value, keeping the limit as unparsed text.
 */
package industries.nowik.auri

data class ProviderSettingsInput(
    val model: String,
    val allowedModels: Set<String>,
    val apiKey: String,
    val keyConfigured: Boolean,
    val enabled: Boolean,
    val spendMode: String,
    val dailyLimit: String,
    val hardLimitConfirmed: Boolean,
    val paidUsageApproved: Boolean,
    val premiumModelApproved: Boolean
)
