package eu.dorretix.smarthome.ui

/** Item content type lambda holder for `StartPage`. */
class StartPage182ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items; the callback receives the item itself.
        return contentType(items[index])
    }
}
