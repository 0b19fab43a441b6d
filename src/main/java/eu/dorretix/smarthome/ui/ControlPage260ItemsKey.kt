/*
 * Turns an item index into its item's key; out-of-range indexes throw.
 */
package eu.dorretix.smarthome.ui

class ControlPage260ItemsKey(private val key: (Any?) -> Any?, private val items:
    List<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
