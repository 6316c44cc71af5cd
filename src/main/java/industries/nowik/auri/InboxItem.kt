/*
 * Immutable inbox entry; its creation time is kept as a plain string.
 */
package industries.nowik.auri

data class InboxItem(
    val id: String,
    val text: String,
    val eventKind: String,
    val createdAt: String,
)
