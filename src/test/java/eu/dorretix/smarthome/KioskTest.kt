/*
 * Drives the kiosk device-owner code under Robolectric. A provisioning run carries a gateway URL
 * in the admin extras bundle through GetProvisioningModeActivity, PolicyComplianceActivity and
 * AdminReceiver. A run of ordered maintenance broadcasts goes to OwnerMaintenanceReceiver. Before
 * each step that needs the owner role, the shadow DevicePolicyManager is made to report
 * AdminReceiver as device owner with setDeviceOwner. Lock-task packages are read back through the
 * same admin component to check what each step left behind.
 */
package eu.dorretix.smarthome

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.Store
import eu.dorretix.smarthome.kiosk.AdminReceiver
import eu.dorretix.smarthome.kiosk.GetProvisioningModeActivity
import eu.dorretix.smarthome.kiosk.Kiosk
import eu.dorretix.smarthome.kiosk.OwnerMaintenanceReceiver
import eu.dorretix.smarthome.kiosk.PolicyComplianceActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Kiosk device owner: provisioning with the gateway hint, the maintenance broadcasts. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks the application for the service again instead of keeping one
     * reference.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = AdminReceiver.component(app)
    /**
     * Lock-task packages registered for this app's admin component; an empty list means no package
     * may run in lock-task mode.
     */
    private fun lockTask() = dpm.getLockTaskPackages(admin).toList()

    @Test
    fun provisioningStoresTheGatewayHintThatTheSearchThenPairsWith() = GatewayStub(null).use { gw ->
        val extras = PersistableBundle().apply { putString("gateway", gw.baseUrl) }
        // Every provisioning step gets the same extras bundle, so each handler sees the gateway
        // URL under the "gateway" key.
        fun intent(action: String) = Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
        val mode = Robolectric.buildActivity(GetProvisioningModeActivity::class.java,
            intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        // The mode activity has already stored the URL as the gateway hint, before any device
        // owner is set.
        assertEquals(gw.baseUrl, Store(app).gatewayHint)

        // The compliance step runs with the app already device owner, and it must leave this
        // package as the only lock-task package.
        shadowOf(dpm).setDeviceOwner(admin)
        Robolectric.buildActivity(PolicyComplianceActivity::class.java,
            intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup()
        assertEquals(listOf(app.packageName), lockTask())
        // The completion callback is called directly and is expected to start MainActivity.
        AdminReceiver().onProfileProvisioningComplete(app, intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // With the GatewayStub still running, a fresh UI must reach the pairing screen.
        val ui = UiDriver.launch()
        ui.waitUntil { app.getString(R.string.pairing_title) in ui.texts() }
    }

    /** "code message" of the broadcast's result, as `am broadcast` prints it. */
    private fun broadcast(action: String, target: String? = null): String {
        // Stays empty if the result receiver never runs, so a missing result shows up as an empty
        // string in the asserts.
        var out = ""
        // setClass makes the intent explicit for OwnerMaintenanceReceiver; the target extra is
        // added even when it is null.
        app.sendOrderedBroadcast(Intent(action).setClass(app, OwnerMaintenanceReceiver::class.java).putExtra("target", target),
            null, object : BroadcastReceiver() {
                // Joins the code and data the maintenance receiver set, giving strings such as "1
                // OK: ..." or "0 FEHLER ...".
                override fun onReceive(c: Context, i: Intent) { out = "$resultCode $resultData" }
            }, null, 0, null, null)
        // The ordered broadcast is delivered on the main looper, so idling it runs both receivers
        // before out is read.
        shadowOf(Looper.getMainLooper()).idle()
        return out
    }

    @Test
    fun eachMaintenanceBroadcastGivesItsResult() {
        // Without the owner role the pause answers code 0 with a FEHLER message and does not pause
        // the kiosk.
        assertTrue(broadcast("eu.dorretix.smarthome.KIOSK_PAUSE").startsWith("0 FEHLER"))
        assertFalse(Kiosk.isPaused(app))

        shadowOf(dpm).setDeviceOwner(admin)
        // Kiosk.apply sets up the locked kiosk state, so the pause has something to lift.
        Kiosk.apply(app)
        assertTrue(broadcast("eu.dorretix.smarthome.KIOSK_PAUSE").startsWith("1 OK"))
        assertTrue(Kiosk.isPaused(app) && !Kiosk.isActive(app))
        assertEquals(emptyList<String>(), lockTask())
        // The pause posts the maintenance notification under id 1.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(app.getString(R.string.maintenance_title), note.extras.getString(Notification.EXTRA_TITLE))

        assertTrue(broadcast("eu.dorretix.smarthome.KIOSK_RESUME").startsWith("1 OK"))
        assertTrue(Kiosk.isActive(app))
        assertEquals(listOf(app.packageName), lockTask())
        // Resuming also starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A transfer with no target, or to a component that is not installed, fails with code 0.
        assertTrue(broadcast("eu.dorretix.smarthome.TRANSFER_OWNER").startsWith("0 FEHLER"))
        assertTrue(broadcast("eu.dorretix.smarthome.TRANSFER_OWNER", "com.example.none/.Admin").startsWith("0 FEHLER"))
        assertEquals(listOf(app.packageName), lockTask())   // locks put back
        val target = ComponentName("com.example.owner", "com.example.owner.MaintenanceReceiver")
        // Registering the receiver in the shadow package manager makes the target resolvable; the
        // reply writes its class relative to the package.
        shadowOf(app.packageManager).addReceiverIfNotPresent(target)
        assertEquals("1 OK: Geräte-Besitzer ist jetzt com.example.owner/.MaintenanceReceiver",
            broadcast("eu.dorretix.smarthome.TRANSFER_OWNER", "com.example.owner/.MaintenanceReceiver"))
        // After the transfer this app is no longer device owner.
        assertFalse(Kiosk.isOwner(app))

        // The owner role is set again and the kiosk reapplied, so the release starts from the
        // locked state.
        shadowOf(dpm).setDeviceOwner(admin)
        Kiosk.apply(app)
        assertTrue(broadcast("eu.dorretix.smarthome.RELEASE_OWNER").startsWith("1 OK"))
        assertEquals(emptyList<String>(), lockTask())   // released before the owner role is given up
    }
}
