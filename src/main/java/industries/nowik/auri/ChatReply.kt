/*
 * Reply text plus follow-up questions, which default to an empty list.
 */
package industries.nowik.auri

data class ChatReply(
    val text: String,
    val questions: List<Question> = emptyList(),
)
