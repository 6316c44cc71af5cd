package industries.nowik.auri

/**
 * Internal, so LiveConversationPage can collect fragments.
 */
internal data class LiveFragment(
    val speaker: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
