package eu.dorretix.smarthome.ui

import kotlin.jvm.internal.Lambda

public class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a position to the key of the item there. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
