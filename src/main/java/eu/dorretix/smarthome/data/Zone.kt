package eu.dorretix.smarthome.data

/** A floor or area of the home. */
data class Zone(val id: Int, val name: String)
