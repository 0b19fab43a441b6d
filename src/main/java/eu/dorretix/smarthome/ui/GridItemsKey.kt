/*
 * Turns a grid item index into its item's key.
 */
package eu.dorretix.smarthome.ui

class GridItemsKey(private val key: (Any?) -> Any?, private val items:
    List<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
