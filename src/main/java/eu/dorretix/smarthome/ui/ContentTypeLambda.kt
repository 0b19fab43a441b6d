/*
 * Maps an index to the content type of the item at that position; an out-of-range index throws.
 */
package eu.dorretix.smarthome.ui

class ContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
