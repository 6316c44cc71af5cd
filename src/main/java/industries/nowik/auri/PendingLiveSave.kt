package industries.nowik.auri

/**
 * Visible only within this file; usageSeconds may be null.
 */
private data class PendingLiveSave(
    val sessionId: String,
    val turns: List<LiveTurn>,
    val usageSeconds: Double?,
    val saveTranscript: Boolean,
)
