/*
 * Immutable value holding a book's identifier, title, topic and outline strings.
 */
package industries.nowik.auri

data class Book(
    val id: String,
    val title: String,
    val topic: String,
    val outline: String,
)
