/*
 * Receives battery broadcasts and writes the charge percentage and the charging flag into Compose
 * state, which composables read.
 */
package eu.dorretix.smarthome.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BatteryReceiver internal constructor(
  private val levelState: MutableIntState,
  private val chargingState: MutableState<Boolean>
) : BroadcastReceiver() {

  override fun onReceive(c: Context, i: Intent) {
    val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    if (level >= 0 && scale > 0) {
      // Integer division gives whole percent, e.g. level 37 of scale 50 gives 74; a missing level
      // or non-positive scale keeps the old value.
      levelState.intValue = level * 100 / scale
    }
    val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A missing status reads as -1 and so counts as not charging.
    chargingState.value =
      status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
  }
}
