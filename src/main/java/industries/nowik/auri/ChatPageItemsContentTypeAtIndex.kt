/*
 * Turns a per-item content-type function into a lookup by list index; an index outside items
 * throws.
 */
package industries.nowik.auri

private class ChatPageItemsContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to the content type of the item there.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
