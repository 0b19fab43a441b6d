package eu.dorretix.smarthome

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.pickerRooms
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start page and its home devices. */
@RunWith(RobolectricTestRunner::class)
class StartPageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = app.getString(id)

    /** Holds a finger on [from] past the long-press timeout, moves it to [to] in steps, lifts it. */
    private fun UiDriver.hold(from: String, to: String = from) {
        val a = find(from).boundsInWindow.center
        val b = find(to).boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        fun ev(action: Int, f: Float) = decor.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, 0))
        ev(MotionEvent.ACTION_DOWN, 0f)
        // detectLongPress measures on the fake clock, the timeouts wait on the real one
        waitMs(800)
        Thread.sleep(800)
        waitMs(100)
        // nodes() lays the page out, so the tiles' bounds follow each move
        for (i in 1..10) { ev(MotionEvent.ACTION_MOVE, i / 10f); waitMs(50); nodes() }
        ev(MotionEvent.ACTION_UP, 1f)
        waitMs(100)
    }

    private fun GatewayStub.homeEntities() =
        state().getJSONObject("device").getJSONObject("settings").getJSONArray("home_entities").toString()

    @Test
    fun sectionsFollowWidgetsAndADeviceIsAddedMovedAndSaved() = GatewayStub().use { gw ->
        gw.control("set", JSONObject().put("path", JSONArray(listOf("device", "settings", "widgets", "weather"))).put("value", false))
        gw.pairApp(app)
        val ui = UiDriver.launch()
        val vm = ViewModelProvider(ui.activity)[AppViewModel::class.java]
        ui.waitUntil { ui.shows("Deckenlicht") }
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d. MMMM"))
        for (t in listOf(date, "Guten Morgen", s(R.string.sec_alarm), s(R.string.alarm_disarmed), "Restmüll", "Haustür"))
            assertTrue("$t in ${ui.texts()}", ui.shows(t))
        assertFalse(ui.shows(s(R.string.w_partly)))

        ui.hold("Deckenlicht")
        assertTrue(ui.shows(s(R.string.home_edit_hint)))
        ui.click(s(R.string.home_add))
        ui.click("Stehlampe")
        ui.waitUntil { gw.homeEntities() == "[1,20,30,50,2]" }

        ui.hold("Stehlampe", "Deckenlicht")
        ui.waitUntil { gw.homeEntities() == "[2,1,20,30,50]" }
        ui.waitUntil { vm.home.value?.settings?.homeEntities == listOf(2, 1, 20, 30, 50) }
        assertTrue(ui.find("Stehlampe").boundsInWindow.left < ui.find("Deckenlicht").boundsInWindow.left)

        // a save the gateway doesn't take shows command_failed
        gw.close()
        ui.click(s(R.string.home_add))
        ui.click("Küchenlicht")
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.command_failed) }
    }

    @Test
    fun pickerOffersTheDevicesNotShownByRoomAndLevel() {
        val home = HomeState.parse(JSONObject("""{"zones": [{"id": 1, "name": "EG"}, {"id": 2, "name": "OG"}],
            "rooms": [{"id": 1, "name": "Küche", "zone": 1}, {"id": 2, "name": "Bad", "zone": 2}],
            "entities": [{"id": 1, "name": "A", "room": 2}, {"id": 2, "name": "B", "room": 1}, {"id": 3, "name": "C", "room": 1},
                {"id": 4, "name": "D"}, {"id": 5, "name": "E", "room": 9, "zone": 2}]}"""))
        fun offered(exclude: Set<Int>, zone: Int) = pickerRooms(home, exclude, zone).map { (room, es) -> room to es.map { it.id } }
        // rooms in the gateway's order, devices without a known room last
        assertEquals(listOf("Küche" to listOf(2, 3), "Bad" to listOf(1), "" to listOf(4, 5)), offered(emptySet(), 0))
        // shown devices are left out, and so is a room left empty
        assertEquals(listOf("Küche" to listOf(3), "" to listOf(4, 5)), offered(setOf(1, 2), 0))
        // a level: by the room's zone or the device's own
        assertEquals(listOf("Bad" to listOf(1), "" to listOf(5)), offered(emptySet(), 2))
        assertEquals(emptyList<Pair<String, List<Int>>>(), offered(setOf(1, 2, 3, 4, 5), 0))
    }
}
