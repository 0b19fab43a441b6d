package eu.dorretix.smarthome.ui

import kotlin.jvm.internal.Lambda

public class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a position to the content type of the item there. Out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
