/*
 * Holds whether the WLAN page is shown as Compose state, which only open and close can change.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Sichtbarkeit der WLAN-Seite */
object WifiPage {
    var visible by mutableStateOf(false); private set
    fun open() { visible = true }
    fun close() { visible = false }
}
