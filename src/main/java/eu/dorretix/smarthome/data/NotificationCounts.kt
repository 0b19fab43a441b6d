/*
 * Holds per-kind notification counts, all zero by default, with their sum.
 */
package eu.dorretix.smarthome.data

data class NotificationCounts(
    val info: Int = 0,
    val done: Int = 0,
    val error: Int = 0
) {
    val total: Int get() = info + done + error
}
