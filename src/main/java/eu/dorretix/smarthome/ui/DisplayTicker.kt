/*
 * Calls DisplayControl.tick about once a second until the scope is cancelled.
 */
package eu.dorretix.smarthome.ui

import android.app.Application
import eu.dorretix.smarthome.kiosk.DisplayControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Sekundový rozvrh režimu displeje.
internal suspend fun CoroutineScope.displayTicker(ctx: Application) {
    // The first tick runs at once, before any delay.
    while (isActive) { DisplayControl.tick(ctx); delay(1000) }
}
