/*
 * A content-type function that ignores its item and always returns null.
 */
package eu.dorretix.smarthome.ui

object NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
