package industries.nowik.auri

/**
 * Private top-level class, so it is visible only within this file.
 */
private data class LiveFragment(
    val speaker: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
