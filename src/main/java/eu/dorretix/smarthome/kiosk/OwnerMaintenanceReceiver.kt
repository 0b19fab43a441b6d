package eu.dorretix.smarthome.kiosk

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log
import eu.dorretix.smarthome.MainActivity

/**
 * Besitzer-Wartung per adb-Broadcast. Nur diese Befehle:
 *
 *   adb shell am broadcast -n eu.dorretix.smarthome/.kiosk.OwnerMaintenanceReceiver \
 *       -a eu.dorretix.smarthome.RELEASE_OWNER     # Kiosk.release + clearDeviceOwnerApp
 *   adb shell am broadcast -n eu.dorretix.smarthome/.kiosk.OwnerMaintenanceReceiver \
 *       -a eu.dorretix.smarthome.TRANSFER_OWNER --es target com.example.owner/.MaintenanceReceiver
 *   adb shell am broadcast -n eu.dorretix.smarthome/.kiosk.OwnerMaintenanceReceiver \
 *       -a eu.dorretix.smarthome.KIOSK_PAUSE       # Kiosk aus, App bleibt Besitzer
 *   adb shell am broadcast -n eu.dorretix.smarthome/.kiosk.OwnerMaintenanceReceiver \
 *       -a eu.dorretix.smarthome.KIOSK_RESUME      # Kiosk wieder an (+ MainActivity starten)
 *
 * Alle Befehle wirken nur, wenn diese App Geräte-Besitzer ist.
 */
class OwnerMaintenanceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Checked before any action, so no kiosk state changes unless this app is device owner;
        // the result code is then 0.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            done("FEHLER: diese App ist nicht Geräte-Besitzer")
            return
        }
        // Unknown actions match no branch and set no result.
        when (intent.action) {
            "eu.dorretix.smarthome.KIOSK_PAUSE" -> {
                Kiosk.setPaused(context, true)
                Kiosk.release(context)
                done("OK: Kiosk pausiert (Geräte-Besitzer bleibt eu.dorretix.smarthome)")
            }
            "eu.dorretix.smarthome.KIOSK_RESUME" -> {
                Kiosk.setPaused(context, false)
                Kiosk.apply(context)
                // A failed activity start is swallowed; the result still reports OK.
                runCatching {
                    context.startActivity(
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                done("OK: Kiosk wieder aktiv")
            }
            "eu.dorretix.smarthome.RELEASE_OWNER" -> {
                // Locks are lifted while the app is still owner, because clearing the owner role
                // takes away the rights these calls need.
                Kiosk.release(context)
                try {
                    @Suppress("DEPRECATION")
                    dpm.clearDeviceOwnerApp(context.packageName)
                    done("OK: Geräte-Besitzer-Rolle freigegeben")
                } catch (e: Exception) {
                    done("FEHLER: ${e.message}")
                }
            }
            "eu.dorretix.smarthome.TRANSFER_OWNER" -> {
                // Accepts "package/.Receiver" or a full class name. A missing, blank or malformed
                // extra yields null.
                val target = intent.getStringExtra("target")?.trim()?.let {
                    ComponentName.unflattenFromString(it)
                }
                if (target == null) {
                    done("FEHLER: Ziel fehlt (--es target paket/.Empfaenger)")
                    return
                }
                // Erst die Kiosk-Sperren lösen, dann die Besitzerschaft übergeben.
                Kiosk.release(context)
                try {
                    // The empty bundle hands no data to the new owner.
                    dpm.transferOwnership(
                        AdminReceiver.component(context), target, PersistableBundle()
                    )
                    done("OK: Geräte-Besitzer ist jetzt ${target.flattenToShortString()}")
                } catch (e: Throwable) { // also NoSuchMethodError below API 28
                    Kiosk.apply(context) // bei Fehlschlag Sperren wieder anziehen
                    done("FEHLER: ${e.message}")
                }
            }
        }
    }

    private fun done(msg: String) {
        Log.i("ImOwner", msg)
        // am broadcast prints this code and data as the result: 1 for messages starting with "OK",
        // otherwise 0.
        resultCode = if (msg.startsWith("OK")) 1 else 0
        resultData = msg
    }
}
