/*
 * Maps an index to the key of the item at that position; an out-of-range index throws.
 */
package eu.dorretix.smarthome.ui

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) :
  (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
