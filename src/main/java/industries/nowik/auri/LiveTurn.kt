/*
 * One spoken turn: the speaker, the text, and the creation time as a string.
 */
package industries.nowik.auri

data class LiveTurn(
    val speaker: String,
    val text: String,
    val createdAt: String,
)
