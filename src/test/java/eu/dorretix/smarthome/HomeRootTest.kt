/*
 * Checks the home screen in two ways. The first test drives a real MainActivity paired with a
 * GatewayStub through UiDriver: each UI action is followed by a wait on the screen or on the
 * gateway's state. Its sections run in one activity and build on each other; for example, the
 * scene run earlier leaves the light at the brightness the dialog section starts from. The second
 * test calls controlEntities and tapCommand directly on a HomeState parsed from inline JSON, with
 * no UI.
 */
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The home root with its tabs, the control, scenes and notifications pages. */
@RunWith(RobolectricTestRunner::class)
class HomeRootTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Formats a string resource with arguments, e.g. s(R.string.scene_confirm, "Kino").
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)

    /**
     * True only when the node has Selected semantics set to true; a missing property counts as not
     * selected.
     */
    private fun UiDriver.selected(t: String) = find(t).config.getOrNull(SemanticsProperties.Selected) == true
    /**
     * Looks for t among the texts UiDriver reports for the node found by node, such as a badge
     * inside a tab.
     */
    private fun UiDriver.has(node: String, t: String) = t in textsOf(find(node))
    private fun setting(gw: GatewayStub, key: String, value: Any) = gw.control("set_setting", JSONObject().put("key", key).put("value", value))

    /** One MainActivity through its pages: tabs, control, scenes, notifications, then the settings' rules. */
    @Test
    fun tabsPagesAndBackToStart() = GatewayStub().use { gw ->
        gw.pairApp(app)
        val ui = UiDriver.launch()
        // Taken from the activity's own ViewModelProvider, so this is the same AppViewModel the
        // screen uses. The test can call command on it and read home directly.
        val vm = ViewModelProvider(ui.activity)[AppViewModel::class.java]
        // The long timeout covers the first load from the gateway before any tab exists.
        ui.waitUntil(60000) { ui.shows(s(R.string.nav_start)) }
        listOf(R.string.nav_control, R.string.nav_scenes, R.string.nav_security, R.string.nav_notifications, R.string.nav_apps)
            .forEach { assertTrue(ui.shows(s(it))) }
        assertTrue(ui.has(s(R.string.nav_notifications), "2"))   // unread: one info, one error

        // control: zone (the first, as start_zone is 0), room and kind; a light switched
        ui.click(s(R.string.nav_control))
        assertTrue(ui.shows("Deckenlicht") && !ui.shows("Nachttischlampe"))
        // Changing the zone swaps the room content: the ground-floor light goes and the
        // upper-floor one appears.
        ui.click("Obergeschoss")
        assertTrue(ui.shows("Nachttischlampe") && !ui.shows("Deckenlicht"))
        ui.click("Bad")
        assertTrue(ui.shows("Thermostat Bad") && !ui.shows("Nachttischlampe"))
        // Resets the room filter before the kind filter is tested alone.
        ui.click(s(R.string.all_rooms))
        ui.click(s(R.string.kind_lighting))
        assertTrue(ui.shows("Nachttischlampe") && !ui.shows("Rollladen Schlafzimmer"))
        ui.click("Erdgeschoss")
        ui.click("Wohnzimmer")
        // Wohnzimmer together with the lighting kind hides both a light in another room and a
        // shutter of another kind.
        assertFalse(ui.shows("Küchenlicht") || ui.shows("Rollladen Wohnzimmer"))
        assertTrue(ui.has("Stehlampe", s(R.string.state_on)))
        ui.click("Stehlampe")
        ui.waitUntil { ui.has("Stehlampe", s(R.string.state_off)) }
        // The UI wait comes first; only then is the gateway's entity 2 checked for the switched
        // state.
        assertFalse(gw.entity(2).getBoolean("on"))
        // a command the gateway refuses shows command_failed
        vm.command(999, "on", fail = s(R.string.command_failed))
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.command_failed) }

        // scenes: nothing runs before the confirmation
        ui.click(s(R.string.nav_scenes))
        listOf("Guten Morgen", "Gute Nacht").forEach { assertTrue(ui.shows(it)) }
        ui.click("Kino")
        ui.waitUntil { ui.shows(s(R.string.scene_confirm, "Kino")) }
        // Opening the confirmation alone must leave entity 20 at 100; the scene runs only after
        // the start tap.
        assertEquals(100, gw.entity(20).getInt("position"))
        ui.click(s(R.string.scene_tap_to_start))
        ui.waitUntil { gw.entity(20).getInt("position") == 10 }
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.scene_started, "Kino") }

        // notifications: errors first; one marked read, then deleted by the trash button at the row's end
        ui.click(s(R.string.nav_notifications))
        // Returns null once notification 3 has been deleted on the gateway.
        fun item3() = gw.items("items").firstOrNull { it.getInt("id") == 3 }
        ui.waitUntil { ui.shows("Batterie schwach") }
        ui.click("Batterie schwach")
        ui.waitUntil { item3()!!.getBoolean("read") }
        val row = ui.find("Batterie schwach").boundsInWindow
        // Taps 40 px left of the row's right edge, at its vertical centre, where the trash button
        // sits.
        ui.tap(row.right - 40, row.center.y)
        ui.waitUntil { item3() == null }

        // apps only when allowed; back to the start tab without a touch
        setting(gw, "show_apps", false)
        // A one-second return time lets the test see the start tab selected again without any
        // touch.
        setting(gw, "back_to_home_seconds", 1)
        ui.waitUntil { !ui.shows(s(R.string.nav_apps)) }
        ui.waitUntil { ui.selected(s(R.string.nav_start)) }

        // the light dialog: a tap near the right end of the brightness slider
        setting(gw, "back_to_home_seconds", 600)
        ui.waitUntil { vm.home.value?.settings?.backToHomeSeconds == 600 }
        ui.click(s(R.string.nav_control))
        ui.click(s(R.string.light_open))
        val pct = ui.find("20 %").boundsInWindow   // Kino dimmed it to 20
        // Taps 24 px left of the percentage label, near the slider's right end. The tap goes to
        // the last shown window, which holds the dialog, so brightness must rise above 90.
        ui.tap(pct.left - 24, pct.center.y, WindowManagerGlobal.getInstance().windowViews.last { it.isShown })
        ui.waitUntil { gw.entity(1).getInt("brightness") > 90 }
        ui.activity.viewModelStore.clear()
    }

    @Test
    fun filterByZoneRoomKindAndTheCommandOfATap() {
        // Entity 3 has its own zone and no room, and entity 4 has neither. Entity 2 lists both
        // sockets and switches in kinds.
        val h = HomeState.parse(JSONObject("""{"zones": [{"id": 1, "name": "EG"}, {"id": 2, "name": "OG"}],
            "rooms": [{"id": 1, "name": "Küche", "zone": 1}, {"id": 2, "name": "Bad", "zone": 2}],
            "entities": [{"id": 1, "room": 1, "kind": "lighting", "state": {"on": true}},
                {"id": 2, "room": 2, "kind": "sockets", "kinds": ["sockets", "switches"], "positionable": true, "state": {"position": 0}},
                {"id": 3, "zone": 2, "kind": "switches", "state": {"open": true}},
                {"id": 4, "kind": "security", "state": {"open": true}}]}"""))
        fun ids(zone: Int, room: Int? = null, kind: String? = null) = controlEntities(h, zone, room, kind).map { it.id }
        // Zone 0 means no zone filter, so every entity is returned in order.
        assertEquals(listOf(1, 2, 3, 4), ids(0))
        // the room's zone or the entity's own; without either in every zone
        assertEquals(listOf(1, 4), ids(1))
        // Entity 2 comes through room Bad's zone, 3 through its own zone, and 4 through having no
        // zone at all.
        assertEquals(listOf(2, 3, 4), ids(2))
        assertEquals(listOf(2), ids(2, room = 2))
        // Entity 2 matches through its kinds list and entity 3 through its kind field.
        assertEquals(listOf(2, 3), ids(0, kind = "switches"))
        // As asserted: the light that is on gives toggle, the positionable entity at position 0
        // gives open, the open switch gives close, and the security entity gives no command.
        assertEquals(listOf("toggle", "open", "close", null), h.entities.map(::tapCommand))
    }
}
