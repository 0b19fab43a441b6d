package eu.dorretix.smarthome.data

/** A gateway found on the local network. */
data class FoundGateway(val name: String, val baseUrl: String)
