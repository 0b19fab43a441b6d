package eu.dorretix.smarthome.ui

/**
 * Default key for lazy grid items: no explicit key.
 */
object GridItemsNullKey : (Any?) -> Nothing? {

    /**
     * A null key makes the grid use its default, position-based item key.
     */
    override fun invoke(value: Any?): Nothing? = null
}
