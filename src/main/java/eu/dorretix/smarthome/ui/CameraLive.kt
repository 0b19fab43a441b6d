/*
 * Tracks the camera index open live as Compose state; open resets single to true, close leaves it.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CameraLive {
  var openAt by mutableStateOf<Int?>(null)
    private set
  var single by mutableStateOf(true)

  fun open(index: Int) { openAt = index; single = true }
  fun close() { openAt = null }
}
