package eu.dorretix.smarthome.ui

/** Item key lambda holder for `StartPage`. */
class StartPage171ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items; Compose rejects duplicate keys among items.
        return key(items[index])
    }
}
