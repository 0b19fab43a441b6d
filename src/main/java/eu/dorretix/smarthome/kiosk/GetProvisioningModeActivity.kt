/*
 * Answers the provisioning request by selecting fully managed device mode and passes the admin
 * extras from the QR code to AdminReceiver before finishing with RESULT_OK.
 */
package eu.dorretix.smarthome.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

/**
 * Provisionierung: meldet den Modus „vollständig verwaltetes Gerät“ zurück und merkt sich
 * die im QR-Code mitgegebenen Admin-Extras.
 */
class GetProvisioningModeActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras may be null if the QR code carried none.
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        )
        AdminReceiver.rememberGateway(this, extras)
        // The result intent tells the setup flow which mode to use.
        setResult(RESULT_OK, Intent().putExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_MODE,
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        ))
        finish()
    }
}
