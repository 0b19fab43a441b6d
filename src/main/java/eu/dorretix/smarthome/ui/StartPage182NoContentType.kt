package eu.dorretix.smarthome.ui

/** Returns null -- no content type for this item. */
object StartPage182NoContentType : (Any?) -> Nothing? {
    /**
     * All items yield null, so they share one content type.
     */
    override fun invoke(value: Any?) = null
}
