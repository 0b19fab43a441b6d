package eu.dorretix.smarthome

import android.app.Application
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.controlEntities
import eu.dorretix.smarthome.ui.tapCommand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The home root with its tabs, the control, scenes and notifications pages (jobs 5, 7, 8, 11). */
@RunWith(RobolectricTestRunner::class)
class HomeRootTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = app.getString(id)

    /** MainActivity paired with a fresh stand-in, on the home (and [tab]) once it has loaded. The view
     *  models end with the test, so that no refresh loop outlives its stand-in. */
    private fun home(tab: Int? = null, prep: GatewayStub.() -> Unit = {}, test: (UiDriver, GatewayStub) -> Unit) = GatewayStub().use { gw ->
        gw.prep()
        gw.pairApp(app)
        val ui = UiDriver.launch()
        try {
            ui.waitUntil(60000) { ui.shows(s(R.string.nav_start)) }
            tab?.let { ui.click(s(it)) }
            test(ui, gw)
        } finally { ui.activity.viewModelStore.clear() }
    }

    private fun UiDriver.shows(t: String) = nodes().any { t in textsOf(it) }
    private fun UiDriver.selected(t: String) = find(t).config.getOrNull(SemanticsProperties.Selected) == true
    private fun GatewayStub.entity(id: Int) =
        state().getJSONArray("entities").let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getInt("id") == id } }.getJSONObject("state")

    @Test
    fun sixTabsAppsOnlyWhenAllowedAndBackToStartWithoutTouch() = home(prep = {
        control("set_setting", JSONObject().put("key", "back_to_home_seconds").put("value", 1))
    }) { ui, gw ->
        val tabs = listOf(R.string.nav_start, R.string.nav_control, R.string.nav_scenes, R.string.nav_security,
            R.string.nav_notifications, R.string.nav_apps).map(::s)
        tabs.forEach { assertTrue("$it in ${ui.texts()}", ui.shows(it)) }
        // unread notifications (1 info, 1 error) on the tab
        assertTrue("2" in ui.textsOf(ui.find(s(R.string.nav_notifications))))

        ui.click(s(R.string.nav_scenes))
        assertTrue(ui.selected(s(R.string.nav_scenes)))
        ui.waitUntil { ui.selected(s(R.string.nav_start)) }

        gw.control("set_setting", JSONObject().put("key", "show_apps").put("value", false))
        ui.waitUntil { !ui.shows(s(R.string.nav_apps)) }
    }

    @Test
    fun controlPageFiltersSwitchesALightAndSetsBrightness() = home(R.string.nav_control) { ui, gw ->
        // the first zone, as start_zone is 0
        assertTrue(ui.shows("Deckenlicht") && !ui.shows("Nachttischlampe"))
        ui.click("Obergeschoss")
        assertTrue(ui.shows("Nachttischlampe") && !ui.shows("Deckenlicht"))
        ui.click("Bad")
        assertTrue(ui.shows("Thermostat Bad") && !ui.shows("Nachttischlampe"))
        ui.click(s(R.string.all_rooms))
        ui.click(s(R.string.kind_lighting))
        assertTrue(ui.shows("Nachttischlampe") && !ui.shows("Rollladen Schlafzimmer"))
        ui.click("Erdgeschoss")
        ui.click("Wohnzimmer")
        assertFalse(ui.shows("Küchenlicht") || ui.shows("Rollladen Wohnzimmer"))

        assertTrue(s(R.string.state_on) in ui.textsOf(ui.find("Stehlampe")))
        ui.click("Stehlampe")
        ui.waitUntil { s(R.string.state_off) in ui.textsOf(ui.find("Stehlampe")) }
        assertFalse(gw.entity(2).getBoolean("on"))

        // a command the gateway refuses shows command_failed
        ViewModelProvider(ui.activity)[AppViewModel::class.java].command(999, "on", fail = s(R.string.command_failed))
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.command_failed) }
        ShadowToast.reset()

        // the light dialog: a tap near the right end of the brightness slider
        ui.click(s(R.string.light_open))
        val pct = ui.find("80 %").boundsInWindow
        ui.tap(pct.left - 24, pct.center.y, WindowManagerGlobal.getInstance().windowViews.last { it.isShown })
        ui.waitUntil { gw.entity(1).getInt("brightness") > 90 }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sceneRunsOnlyAfterConfirming() = home(R.string.nav_scenes) { ui, gw ->
        listOf("Guten Morgen", "Gute Nacht").forEach { assertTrue(ui.shows(it)) }
        ui.click("Kino")
        assertTrue(ui.shows(s(R.string.scene_confirm).replace("%1\$s", "Kino")))
        assertEquals(100, gw.entity(20).getInt("position"))
        ui.click(s(R.string.scene_tap_to_start))
        ui.waitUntil { gw.entity(20).getInt("position") == 10 }
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.scene_started).replace("%1\$s", "Kino") }
    }

    @Test
    fun notificationIsMarkedReadAndDeleted() = home(R.string.nav_notifications) { ui, gw ->
        fun item3() = gw.state().getJSONArray("items").let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.getInt("id") == 3 } }
        // errors first: the unread "Batterie schwach"
        ui.waitUntil { ui.shows("Batterie schwach") }
        ui.click("Batterie schwach")
        ui.waitUntil { item3()!!.getBoolean("read") }
        // the trash button at the row's right end
        val row = ui.find("Batterie schwach").boundsInWindow
        ui.tap(row.right - 40, row.center.y)
        ui.waitUntil { item3() == null }
    }

    @Test
    fun filterByZoneRoomKindAndTheCommandOfATap() {
        val h = HomeState.parse(JSONObject("""{"zones": [{"id": 1, "name": "EG"}, {"id": 2, "name": "OG"}],
            "rooms": [{"id": 1, "name": "Küche", "zone": 1}, {"id": 2, "name": "Bad", "zone": 2}],
            "entities": [{"id": 1, "room": 1, "kind": "lighting", "state": {"on": true}},
                {"id": 2, "room": 2, "kind": "sockets", "kinds": ["sockets", "switches"], "positionable": true, "state": {"position": 0}},
                {"id": 3, "zone": 2, "kind": "switches", "state": {"open": true}},
                {"id": 4, "kind": "security", "state": {"open": true}}]}"""))
        fun ids(zone: Int, room: Int? = null, kind: String? = null) = controlEntities(h, zone, room, kind).map { it.id }
        assertEquals(listOf(1, 2, 3, 4), ids(0))
        // the room's zone or the entity's own; without either in every zone
        assertEquals(listOf(1, 4), ids(1))
        assertEquals(listOf(2, 3, 4), ids(2))
        assertEquals(listOf(2), ids(2, room = 2))
        assertEquals(listOf(2, 3), ids(0, kind = "switches"))
        assertEquals(listOf("toggle", "open", "close", null), h.entities.map(::tapCommand))
    }
}
