/*
 * Immutable record of one office, including its identifier and capability list.
 */
package industries.nowik.auri

data class Office(
    val id: String,
    val version: String,
    val status: String,
    val purpose: String,
    val dataScope: String,
    val capabilities: List<String>,
)
