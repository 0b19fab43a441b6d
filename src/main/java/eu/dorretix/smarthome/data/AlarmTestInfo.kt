/*
 * Immutable value of id, kind and seconds, compared field by field.
 */
package eu.dorretix.smarthome.data

data class AlarmTestInfo(val id: String, val kind: String, val seconds: Int)
