/*
 * Runs a foreground service that keeps the CPU and Wi-Fi awake for the kiosk display and watches
 * the server for the end of maintenance mode. onStartCommand posts the notification, takes each
 * lock once and starts a single 10-second polling loop in a coroutine scope. onDestroy cancels
 * that scope before it releases the locks. The companion builds the notification from the Kiosk
 * owner and paused state, reposts it under the same id 1, and wraps starting and stopping the
 * service.
 */
package eu.dorretix.smarthome.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import eu.dorretix.smarthome.MainActivity
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground-Dienst: hält CPU und WLAN wach (Wake-/WifiLock) und überwacht den Wartungsmodus.
 * START_STICKY startet ihn nach Beendigung neu.
 */
class DisplayService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the scope lives until
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until the first start command, so repeated starts acquire each lock only once.
     */
    private var cpu: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    /**
     * Checked in startPauseWatch so repeated start commands never launch a second polling loop.
     */
    private var pauseWatch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Built first because a service started via startForegroundService must call
        // startForeground with a notification.
        val notification = notification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Ab API 34 muss der Foreground-Dienst einen Typ angeben: special use
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }
        // WLAN schlafen lassen → MQTT/WebSocket-Verbindung bricht ab (klassischer MQTT-Killer)
        if (cpu == null) {
            val p = getSystemService(Context.POWER_SERVICE) as PowerManager
            // With reference counting off, the one release in onDestroy frees the lock however
            // often acquire ran, and acquire without a timeout holds it until then.
            cpu = p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "im:display-mqtt").apply {
                setReferenceCounted(false); acquire()
            }
        }
        if (wifi == null) {
            val wl = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "im:display-mqtt")
            wl.setReferenceCounted(false); wl.acquire(); wifi = wl
        }
        startPauseWatch()
        return START_STICKY
    }

    /**
     * Pollt alle 10 s die Server-Einstellung, solange der Kiosk pausiert ist. Steht
     * kiosk_paused dort auf false, wird der Kiosk wieder scharf geschaltet (apply)
     * und die App in den Vordergrund geholt.
     */
    private fun startPauseWatch() {
        // The loop is started again only if it finished or was never started.
        if (pauseWatch?.isActive == true) return
        val ctx = applicationContext
        pauseWatch = scope.launch {
            while (isActive) {
                delay(10_000)
                // The server is polled only while the app is device owner and paused, so otherwise
                // each round just waits again.
                if (!Kiosk.isOwner(ctx) || !Kiosk.isPaused(ctx)) continue
                val store = Store(ctx)
                val base = store.baseUrl ?: continue
                // Request or parse errors become null, so a failed round is skipped and retried 10
                // s later.
                val d = runCatching { Api(base, store.token).get("zustand") }.getOrNull()?.json
                    ?.optJSONObject("device")
                val s = d?.optJSONObject("settings") ?: continue
                // A missing key counts as no change, so only an explicit false ends the pause.
                if (s.has("kiosk_paused") && !s.optBoolean("kiosk_paused")) {
                    // Set before apply, because apply reads isPaused and would call release
                    // instead of locking the kiosk.
                    Kiosk.setPaused(ctx, false)   // Kiosk wieder scharf
                    Kiosk.apply(ctx)
                    refreshNotification(ctx)
                    // App wieder in den Vordergrund holen
                    ctx.runCatching {
                        startActivity(Intent(ctx, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    Log.i("ImOwner", "Kiosk wieder aktiv (Web-Verwaltung, Dienst)")
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the loop before the locks go away, and each release is wrapped so
        // a throw can't skip the rest.
        scope.cancel()
        runCatching { cpu?.release() }
        runCatching { wifi?.release() }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "display"
        private const val CHANNEL_MAINT = "maintenance"

        private fun notification(ctx: Context): Notification {
            // Both channels are created on every build, so they exist before startForeground or a
            // refresh posts to them.
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
                    .apply { setShowBadge(false) }
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_MAINT, ctx.getString(R.string.maintenance_title), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { setShowBadge(false); setSound(null, null) }
            )
            // Only owner and paused together select the maintenance channel, title and text.
            val maint = Kiosk.isOwner(ctx) && Kiosk.isPaused(ctx)
            val b = Notification.Builder(ctx, if (maint) CHANNEL_MAINT else CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(if (maint) R.string.maintenance_title else R.string.app_name))
            if (maint) b.setContentText(ctx.getString(R.string.maintenance_text))
            return b.setOngoing(true).build()
        }

        /** benachrichtigung neu zeichnen (z. B. wenn der Wartungsmodus wechselt) */
        fun refreshNotification(context: Context) {
            runCatching {
                // Id 1 matches startForeground, so this replaces the service's own notification.
                context.getSystemService(NotificationManager::class.java)!!
                    .notify(1, notification(context))
            }
        }

        fun start(context: Context) {
            runCatching {
                // Failures are logged, not thrown, so callers need no handling.
                context.startForegroundService(Intent(context, DisplayService::class.java))
            }.onFailure { Log.w("ImDisplay", "Dienst: ${it.message}") }
        }

        fun stop(context: Context) {
            runCatching {
                context.stopService(Intent(context, DisplayService::class.java))
            }
        }
    }
}
