package eu.dorretix.smarthome.ui

/**
 * Default key for lazy list items: no explicit key.
 */
object ControlPage256ItemsNullKey : (Any?) -> Nothing? {

    /**
     * A null key makes the list use its default, position-based item key.
     */
    override fun invoke(value: Any?): Nothing? = null
}
