/*
 * Turns a per-item content type function into one that takes a list index.
 */
package eu.dorretix.smarthome.ui

internal class NotificationsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
