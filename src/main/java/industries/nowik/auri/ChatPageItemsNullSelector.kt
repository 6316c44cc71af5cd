/*
 * A selector that ignores its item and always returns null.
 */
package industries.nowik.auri

private object ChatPageItemsNullSelector : (Any?) -> Nothing? {
    /**
     * Default selector that gives null for every item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
