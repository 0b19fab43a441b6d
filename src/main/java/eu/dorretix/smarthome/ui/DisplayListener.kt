/*
 * Passes each payload received on the configured MQTT topics to DisplayControl, together with the
 * current home settings, on the main thread.
 */
package eu.dorretix.smarthome.ui

import android.app.Application
import eu.dorretix.smarthome.data.MqttConfig
import eu.dorretix.smarthome.data.MqttListener
import eu.dorretix.smarthome.kiosk.DisplayControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Poslouchá MQTT příkazy z brány a předává je DisplayControl (kiosk) na hlavním vlákně.
internal suspend fun AppViewModel.runDisplayListener(host: String, cfg: MqttConfig, ctx: Application) {
    MqttListener(host, cfg.port, cfg.user, cfg.pass, cfg.topics, "im-app-${store.deviceUid}").run { _, payload ->
        val s = _home.value?.settings ?: return@run
        // Settings are read again for each message, and any payload that arrives before a home is
        // loaded is dropped rather than queued.
        withContext(Dispatchers.Main) { DisplayControl.handle(ctx, payload, s) }
    }
}
