package eu.dorretix.smarthome.kiosk

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import eu.dorretix.smarthome.MainActivity
import eu.dorretix.smarthome.data.Store

/**
 * Device admin receiver. After provisioning or an ownership transfer it stores the gateway
 * seed URL from the admin extras, applies the kiosk and opens the app.
 */
class AdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun component(context: Context): ComponentName =
            ComponentName(context, AdminReceiver::class.java)

        fun rememberGateway(context: Context, extras: PersistableBundle?) {
            // Only values starting with "http" (so "https" too) are stored. A null bundle, a
            // missing key or another scheme returns early and leaves any earlier hint unchanged.
            val url = extras?.getString("gateway")?.takeIf { it.startsWith("http") } ?: return
            Store(context).setGatewayHint(url)
        }
    }

    /** Provisioning finished: carry the gateway seed, apply the kiosk, then open the app. */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Null when provisioning carried no admin extras; rememberGateway accepts that.
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        )
        // The hint is stored before the kiosk is applied and the app opened.
        rememberGateway(context, extras)
        Kiosk.apply(context)
        // A receiver context has no task of its own, so NEW_TASK is required.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Ownership was transferred to this admin. */
    override fun onTransferOwnershipComplete(context: Context, bundle: PersistableBundle?) {
        rememberGateway(context, bundle)
        Kiosk.apply(context)
        // Opening the app is best-effort and must never crash the receiver.
        runCatching {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
