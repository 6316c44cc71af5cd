/*
 * Holds API spend figures in USD; the daily limit and remaining amount can be null.
 */
package industries.nowik.auri

data class ApiStatus(
    val textModel: String,
    val externalCallsEnabled: Boolean,
    val dailyLimitUsd: Double?,
    val remainingUsd: Double?,
    val spentTodayUsd: Double,
    val spentMonthUsd: Double,
    val spendMode: String,
)
