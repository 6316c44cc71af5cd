/*
 * Turns a per-item key function into a lookup by list index over items.
 */
package industries.nowik.auri

private class ChatPageItemsKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to the key of the item there.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
