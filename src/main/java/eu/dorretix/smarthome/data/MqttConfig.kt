/*
 * Groups the broker port, login credentials and subscription topics into one value.
 */
package eu.dorretix.smarthome.data

data class MqttConfig(
    val port: Int,
    val user: String,
    val pass: String,
    val topics: List<String>
)
