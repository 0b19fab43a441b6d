/*
 * Tests app updating against a GatewayStub that publishes an app entry through its "set" control.
 * The first test makes the app device owner, offers a version code one above the build's, pairs,
 * launches the UI and waits for a PackageInstaller session to finish. It then compares the cached
 * APK with the gateway's bytes and shows the failed version is not retried. The second seeds the
 * updater preferences as after an install, checks that the done banner shows once, then repeats
 * the manual check while changing gateway state to get each outcome in turn.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.kiosk.AdminReceiver
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App updates: the automatic install as device owner, the manual check, the done banner. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Formats a string resource with arguments, so expected texts follow the app's own wording.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun start() = UiDriver.launch().also { it.idle() }
    /**
     * A null code stores JSON null under "app", so the gateway offers no app; the second test
     * expects update_no_app after that.
     */
    private fun setApp(gw: GatewayStub, code: Int?) = gw.control("set", JSONObject().put("path", "app").put("value",
        code?.let { JSONObject().put("version_code", it).put("version_name", "9.9").put("path", "app/herunterladen") } ?: JSONObject.NULL))

    @Test
    fun newerAppIsDownloadedAndCommittedToThePackageInstallerAsDeviceOwner() = GatewayStub().use { gw ->
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminReceiver.component(app))
        setApp(gw, BuildConfig.VERSION_CODE + 1)
        gw.pairApp(app)
        val installer = app.packageManager.packageInstaller
        // Gets each onFinished success flag; the callback is posted to the main looper, which
        // waitUntil keeps running.
        val finished = mutableListOf<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))

        val ui = start()
        // The download runs on another thread, so waitUntil lets real time pass while the main
        // looper runs.
        ui.waitUntil { finished.isNotEmpty() }
        assertEquals(listOf(true), finished)   // committed
        assertEquals(app.packageName, installer.allSessions.single().appPackageName)
        // Fetches the APK with the paired token to get the bytes the updater should have saved.
        val apk = URL("${gw.baseUrl}/api/v1/app/herunterladen").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer ${gw.token}") }.getInputStream().use { it.readBytes() }
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
        // The stand-in installer answers without a success status: the install counts as failed
        // and the automatic check does not try that version again
        ui.waitUntil { Updater.installing.value == null }
        // Checks again with the same app entry: nothing starts installing and the session count
        // stays at one.
        runBlocking { Updater.check(app, gw.baseUrl, gw.state().getJSONObject("app")) }
        assertEquals(null, Updater.installing.value)
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun doneBannerOnceThenTenBackPressesShowEachCheckOutcome() = GatewayStub().use { gw ->
        // As left by an install before the restart into this version
        app.getSharedPreferences("updater", 0).edit().putInt("code", BuildConfig.VERSION_CODE).putString("name", "0.1.28").commit()
        gw.pairApp(app)
        val ui = start()
        ui.find(s(R.string.update_installed, "0.1.28"))
        ui.click(s(R.string.update_done))
        assertFalse(s(R.string.update_done) in ui.texts())
        // After the banner is dismissed nothing is pending, so the banner cannot show a second
        // time.
        assertEquals(null, Updater.takeJustUpdated(app))

        fun check(expected: Int) {
            // The test name says ten back presses open the update check.
            repeat(10) { ui.back() }
            ui.waitUntil { s(expected) in ui.texts() }
            ui.click(s(R.string.update_close))
            assertFalse(s(expected) in ui.texts())
        }
        check(R.string.update_current)
        setApp(gw, null)
        check(R.string.update_no_app)
        setApp(gw, BuildConfig.VERSION_CODE + 1)
        check(R.string.update_not_owner)
        // The calls run in this order because "stop" ends the gateway, so the offline case has to
        // come last.
        gw.control("block")
        check(R.string.update_gateway_error)
        gw.control("stop")
        check(R.string.update_offline)
    }
}
