/*
 * Turns a grid item index into that item's content type.
 */
package eu.dorretix.smarthome.ui

class GridItemsContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any?
{

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
