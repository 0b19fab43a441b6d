/*
 * Keeps the arm chooser's visibility as Compose state, which only open and close change.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ArmChooser {
  var visible by mutableStateOf(false)
    private set
  fun open() { visible = true }
  fun close() { visible = false }
}
