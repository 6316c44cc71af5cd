package industries.nowik.auri

/**
 * Internal to the module; usageSeconds may be null.
 */
internal data class PendingLiveSave(
    val sessionId: String,
    val turns: List<LiveTurn>,
    val usageSeconds: Double?,
    val saveTranscript: Boolean,
)
