/*
 * One device safety match, with its room and offline flag.
 */
package eu.dorretix.smarthome.ui

data class SafetyHit(val id: Int, val kind: String, val name: String, val room: String?,
                     val offline: Boolean)
