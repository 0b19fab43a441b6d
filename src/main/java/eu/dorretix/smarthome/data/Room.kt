package eu.dorretix.smarthome.data

/** A room; [zone] is the id of the zone it lies in. */
data class Room(val id: Int, val name: String, val zone: Int)
