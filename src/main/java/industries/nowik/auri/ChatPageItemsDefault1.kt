package industries.nowik.auri

private object ChatPageItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Default selector that gives null for every item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
