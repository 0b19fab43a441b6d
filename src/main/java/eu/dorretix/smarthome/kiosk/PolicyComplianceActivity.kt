package eu.dorretix.smarthome.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.os.Bundle
import android.os.PersistableBundle

/**
 * Wird nach der Provisionierung aufgerufen.
 *
 * Merkt sich die Gateway-Angaben aus den Admin-Extras der Provisionierung
 * und zieht danach den Kiosk auf.
 */
class PolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when provisioning passed no admin extras; it is handed on unchanged.
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        )
        // The gateway details are stored before the kiosk is applied.
        AdminReceiver.rememberGateway(this, extras)

        Kiosk.apply(this)
        // RESULT_OK is returned even though no step here checks for success.
        setResult(RESULT_OK)
        finish()
    }
}
