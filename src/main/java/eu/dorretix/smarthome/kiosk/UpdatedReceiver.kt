package eu.dorretix.smarthome.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.dorretix.smarthome.MainActivity

/** Nach einem App-Update: Kiosk-Konfiguration sofort neu aufziehen. */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action leaves the kiosk untouched.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Kiosk.apply(context)
        // App nach dem Update wieder starten.
        runCatching {
            // If the start fails, the failure is swallowed; the kiosk configuration has already
            // been reapplied.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
