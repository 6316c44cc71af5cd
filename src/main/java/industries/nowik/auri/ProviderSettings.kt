/*
 * Immutable snapshot of provider settings for the regular model and its live variant, with
 * nullable daily limit and live price values.
 */
package industries.nowik.auri

data class ProviderSettings(
    val configured: Boolean,
    val enabled: Boolean,
    val model: String,
    val allowedModels: List<String>,
    val spendMode: String,
    val dailyLimitUsd: Double?,
    val projectHardLimitConfirmed: Boolean,
    val assistantName: String,
    val liveConfigured: Boolean,
    val liveEnabled: Boolean,
    val liveModel: String,
    val liveInitializationUsd: Double?,
    val liveUsdPerMinute: Double?,
)
