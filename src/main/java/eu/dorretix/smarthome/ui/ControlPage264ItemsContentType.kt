/*
 * Turns an item index into that item's content type; an out-of-range index throws.
 */
package eu.dorretix.smarthome.ui

class ControlPage264ItemsContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any?
{

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
