package eu.dorretix.smarthome.data

/** A scene the gateway can run; [zone] is null for scenes of the whole home. */
data class Scene(val id: Int, val name: String, val icon: String, val zone: Int?)
