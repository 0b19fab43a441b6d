/*
 * Key function that returns null for every item it receives.
 */
package eu.dorretix.smarthome.ui

public object ItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
