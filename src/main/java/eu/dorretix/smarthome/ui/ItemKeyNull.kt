package eu.dorretix.smarthome.ui

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for any item it is given.
 */
public object ItemKeyNull : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
