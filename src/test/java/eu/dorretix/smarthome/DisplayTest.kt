package eu.dorretix.smarthome

import android.app.Application
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.DeviceSettings
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.ui.WifiPage
import eu.dorretix.smarthome.ui.chargeCommand
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowScanResult

/** The display: dimming, blackout, MQTT commands, screensaver, charging and Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /** DisplayControl's clock, at noon (no night hours); the display only moves on when a test moves it. */
    private var clock = at(12)
    private var activity: ActivityController<MainActivity>? = null

    @Before fun fakeClock() { DisplayControl.now = { clock }; DisplayControl.settings = null }

    @After fun wakeAndStop() {
        DisplayControl.settings?.let { DisplayControl.handle(app, "wake", it) }
        DisplayControl.now = System::currentTimeMillis
        activity?.pause()?.stop()?.destroy()
    }

    private fun at(hour: Int) = LocalDate.of(2026, 1, 5).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The app on Home with the stand-in's settings (changed by [settings] first), display awake. */
    private fun home(gw: GatewayStub, vararg settings: Pair<String, Any>): UiDriver {
        // no waste pickups: their endless blink, once on screen, keeps Robolectric's looper from idling
        gw.control("set", JSONObject().put("path", "waste").put("value", JSONArray()))
        settings.forEach { (k, v) -> gw.control("set_setting", JSONObject().put("key", k).put("value", v)) }
        gw.pairApp(app)
        val ui = UiDriver(Robolectric.buildActivity(MainActivity::class.java).also { activity = it }.setup().get())
        ui.waitUntil(20_000) { DisplayControl.settings != null }
        DisplayControl.handle(app, "wake", DisplayControl.settings!!)
        return ui
    }

    /** One activity per JVM redraws (see UiDriver), so the whole display flow runs in one test. */
    @Test
    fun idleDimsAndBlacksOutBrokerSwitchesScreensaverShowsPhotosLowBatteryChargesWifiConnects() = Mosquitto().use { mq ->
        GatewayStub(extra = listOf("--mqtt-port", "${mq.port}")).use { gw ->
            val wm = app.getSystemService(WifiManager::class.java)!!
            shadowOf(wm).setScanResults(listOf(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -70, 2437)))
            val ui = home(gw, "dim_after" to 5, "sleep_after_dim" to 10, "bright_step" to 50,
                "screensaver" to "photos", "screensaver_minutes" to 1, "photo_seconds" to 1)
            val dir = File(app.filesDir, "photos")
            ui.waitUntil(20_000) { dir.list()?.toSet() == setOf("101_1.jpg", "102_1.jpg", "103_2.jpg") }

            // idle: the shade steps down to bright_dim, then blackout; a touch wakes
            fun idleFor(s: Int) { clock += s * 1000L; DisplayControl.tick(app) }   // one tick of displayTicker
            idleFor(4)
            assertEquals(0f, DisplayControl.dimShade.value, 0.01f)
            idleFor(1)
            assertEquals(0.5f, DisplayControl.dimShade.value, 0.01f)   // bright_active 100 - bright_step 50
            idleFor(0)
            assertEquals(0.8f, DisplayControl.dimShade.value, 0.01f)   // stops at bright_dim 20
            assertFalse(DisplayControl.blackout.value)
            idleFor(10)
            assertTrue(DisplayControl.blackout.value)
            ui.tap(10f, 10f)
            assertFalse(DisplayControl.blackout.value)
            assertEquals(0f, DisplayControl.dimShade.value, 0.01f)

            // the broker: "off" blacks out, a touch does not end it (touch_wake false), "wake" does
            mq.publish("im/display", "off")
            ui.waitUntil(20_000) { DisplayControl.blackout.value }
            ui.tap(10f, 10f)
            assertTrue(DisplayControl.blackout.value)
            mq.publish("im/display", "wake")
            ui.waitUntil(20_000) { !DisplayControl.blackout.value }

            // without dimming, a minute idle brings the screensaver: the photos in turn, until a touch
            gw.control("set_setting", JSONObject().put("key", "dim_after").put("value", 0))
            ui.waitUntil(20_000) { DisplayControl.settings?.dimAfter == 0 }
            fun shown() = ui.nodes().firstNotNullOfOrNull { ui.tagOf(it)?.takeIf { t -> t.startsWith("photo:") } }
            idleFor(60)
            ui.waitUntil(20_000) { shown() != null }
            val first = shown()!!
            assertTrue(first.removePrefix("photo:") in dir.list()!!)
            ui.waitUntil(20_000) { shown() != null && shown() != first }   // the next one after photo_seconds
            ui.tap(10f, 10f)
            assertFalse(DisplayControl.screensaver.value)
            assertNull(shown())

            // a low battery switches the charging socket on
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
            ui.waitUntil(20_000) { gw.entity(10).optBoolean("on") }

            // the Wi-Fi page lists the scanned networks and connects to one with its password
            WifiPage.open()
            // lazy rows and the bounds of new nodes need layout passes: frames, so fake time
            ui.waitUntil(60_000) { "HomeNet" in ui.texts() && "Cafe" in ui.texts() }
            ui.click("HomeNet")
            ui.type("geheim123")
            ui.waitMs(100)
            ui.click(app.getString(R.string.connect))
            @Suppress("DEPRECATION") val conf = wm.configuredNetworks.single { it.SSID == "\"HomeNet\"" }
            assertEquals("\"geheim123\"", conf.preSharedKey)
            assertEquals(conf.networkId, shadowOf(wm).lastEnabledNetwork.first)
            ui.waitMs(100)
            ui.click(app.getString(R.string.wifi_back))
            assertFalse(WifiPage.visible)
        }
    }

    @Test
    fun rulesNightHoursDimStepsChargeThresholdsAndPayloads() {
        val night = { t: String -> DisplayControl.isNight("23:00", "05:00", LocalTime.parse(t)) }
        assertTrue(night("23:00") && night("02:30") && night("04:59"))
        assertFalse(night("05:00") || night("12:00") || night("22:59"))
        assertTrue(DisplayControl.isNight("08:00", "17:00", LocalTime.NOON))
        assertFalse(DisplayControl.isNight("08:00", "17:00", LocalTime.of(18, 0)) || DisplayControl.isNight("", "05:00", LocalTime.MIDNIGHT))

        val s = DeviceSettings(0, "clock", 1, 60, "23:00", "05:00", emptyMap(), brightDim = 25, brightStep = 30)
        assertEquals(listOf(70, 40, 25, 25), generateSequence(100) { DisplayControl.dimStep(it, s) }.drop(1).take(4).toList())
        // at night the screensaver's time brings blackout instead
        for ((hour, black) in listOf(2 to true, 12 to false)) {
            clock = at(hour)
            DisplayControl.handle(app, "wake", s)
            clock += 60_000
            DisplayControl.tick(app)
            assertEquals(black, DisplayControl.blackout.value)
            assertEquals(!black, DisplayControl.screensaver.value)
        }

        val c = s.copy(chargeEntity = 10, chargeLow = 25, chargeHigh = 90)
        assertEquals(listOf("on", null, null, null, "off", null, null),
            listOf(25 to false, 25 to true, 50 to false, -1 to false, 90 to true, 90 to false).map { (l, ch) -> chargeCommand(l, ch, c) } +
                chargeCommand(10, false, c.copy(chargeEntity = 0)))

        assertEquals(listOf("wake", "off", "dim", "screensaver", null, null),
            listOf("wake", " OFF\n", "Dim", "screensaver", """{"cmd":"off"}""", "blink").map(DisplayControl::parse))
    }
}
