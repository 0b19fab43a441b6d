/*
 * Immutable snapshot of alarm status, siren flag and PIN length limits.
 */
package eu.dorretix.smarthome.data

data class AlarmState(
    val state: String,
    val mode: String?,
    val secondsLeft: Int?,
    val sensor: String?,
    val by: String?,
    val siren: Boolean,
    val pinToArm: Boolean,
    val pinMin: Int,
    val pinMax: Int,
) {
    /**
     * Exact, case-sensitive match on three states; any other value, including null-free unknown
     * strings, yields false.
     */
    val locksScreen: Boolean get() = state == "armed" || state == "entry_delay" || state == "alarm"
}
