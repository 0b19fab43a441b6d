package eu.dorretix.smarthome.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Returned from a disposable effect so the battery receiver is unregistered when the effect ends.
 */
class BatteryReceiverDisposable(
  private val scope: DisposableEffectScope,
  private val context: Context,
  private val receiver: BatteryReceiver
) : DisposableEffectResult {

  // Unregistering may throw if the receiver is already gone; that is ignored.
  override fun dispose() {
    runCatching { context.unregisterReceiver(receiver) }
  }
}
