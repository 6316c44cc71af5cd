package industries.nowik.auri

/**
 * An open question that Auri asks back about a thought or a book.
 */
data class Question(val id: String, val text: String)
