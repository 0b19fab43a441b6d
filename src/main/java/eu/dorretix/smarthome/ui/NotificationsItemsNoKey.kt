/*
 * Key function that yields null for every item, whatever it is given.
 */
package eu.dorretix.smarthome.ui

internal val NotificationsItemsNoKey: (Any?) -> Void? = { _: Any? -> null }
