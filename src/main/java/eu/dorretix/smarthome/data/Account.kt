/*
 * Immutable account data holder; pairedAt is the only nullable field.
 */
package eu.dorretix.smarthome.data

data class Account(
    val name: String,
    val email: String,
    val role: String,
    val pairedAt: Long?,
    val model: String,
)
