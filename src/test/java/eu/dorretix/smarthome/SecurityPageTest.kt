/*
 * Covers the security tab of MainActivity against GatewayStub and the pure helpers behind it. On
 * the UI side it checks camera tiles, the full-screen camera and its grid pages, arming, disarming
 * by PIN, open contacts and the wrong-PIN lockout. The helpers checked are CameraGrid layouts,
 * stream choice and order, countdown, safetyHits, FlvHeaderFix and CameraPlayerListener's
 * fallback. start() pairs and opens the tab. pin() types a code through the disarm button and the
 * pin_ keypad nodes.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.Camera
import eu.dorretix.smarthome.data.CameraStream
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.CameraGrid
import eu.dorretix.smarthome.ui.CameraPlayerListener
import eu.dorretix.smarthome.ui.FlvHeaderFix
import eu.dorretix.smarthome.ui.GridSlot
import eu.dorretix.smarthome.ui.chooseStream
import eu.dorretix.smarthome.ui.chosenStream
import eu.dorretix.smarthome.ui.countdown
import eu.dorretix.smarthome.ui.safetyHits
import eu.dorretix.smarthome.ui.streamOrder
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The security page: alarm, safety hits, cameras. */
@RunWith(RobolectricTestRunner::class)
class SecurityPageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun UiDriver.pin(pin: String) {
        // Keypad keys are clicked by their pin_<digit> and pin_ok labels.
        click(s(R.string.disarm)); pin.forEach { click("pin_$it") }; click("pin_ok")
    }

    /** MainActivity paired with [gw], on the security tab */
    private fun start(gw: GatewayStub): UiDriver {
        gw.pairApp(app)
        val ui = UiDriver.launch()
        // Waits up to 60000 ms for the tab bar on the first launch.
        ui.waitUntil(60000) { ui.shows(s(R.string.nav_security)) }
        ui.waitMs(300)   // laid out
        ui.click(s(R.string.nav_security))
        return ui
    }

    @Test
    fun camerasThenArmDisarmWrongPinLockOutAndOpenContact() = GatewayStub().use { gw ->
        val ui = start(gw)
        // The activity's own view model, so feedback can be cleared between PIN tries.
        val vm = ViewModelProvider(ui.activity)[AppViewModel::class.java]
        ui.waitUntil { ui.shows("Garten") }
        // a tile's snapshot: its Image, described by the camera's name, in place of cameras_no_preview
        val described = { ui.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.toSet() }
        // Snapshots arrive asynchronously; all five camera names must appear as descriptions
        // before the preview checks.
        ui.waitUntil(20000) { described().containsAll(listOf("Eingang", "Garten", "Garage", "Terrasse", "Einfahrt")) }
        assertFalse(ui.shows(s(R.string.cameras_no_preview)) || ui.shows(s(R.string.cameras_offline)))
        ui.click("Garten")
        assertTrue(ui.shows(s(R.string.cameras_close)))
        ui.waitUntil(20000) { ui.shows(s(R.string.cameras_stream_unsupported)) }   // neither stream plays
        ui.click(s(R.string.cameras_grid))
        // Five cameras make two grid pages.
        assertTrue(ui.shows(s(R.string.cameras_page, 1, 2)))
        val count = { ui.nodes().count { "Eingang" in ui.textsOf(it) } }
        val before = count()
        ui.click(s(R.string.cameras_next))
        assertTrue(ui.shows(s(R.string.cameras_page, 2, 2)))
        assertEquals(before - 1, count())   // page 2 holds only Einfahrt
        ui.click(s(R.string.cameras_close))
        assertFalse(ui.shows(s(R.string.cameras_close)))
        ui.waitUntil { ui.shows(s(R.string.alarm_disarmed)) }
        assertTrue(ui.texts().any { it.startsWith("Wassermelder Bad") })   // offline sensor among the safety hits
        ui.click(s(R.string.arm_title)); ui.click(s(R.string.arm_away))
        ui.waitUntil { ui.shows(s(R.string.alarm_exit_delay)) }
        // The status line must be the away mode's name, a seconds count, then any text.
        assertTrue(ui.texts().any { Regex(s(R.string.mode_away) + " · \\d+ s.*").matches(it) })
        ui.pin("1234")
        ui.waitUntil { ui.shows(s(R.string.alarm_disarmed)) }

        // Opening entity 50 makes arming list it among the open sensors.
        gw.control("set_entity", JSONObject("""{"id": 50, "state": {"open": true}}"""))
        ui.click(s(R.string.arm_title)); ui.click(s(R.string.arm_away))
        ui.waitUntil { ui.shows(s(R.string.open_sensors) + " Haustür") }
        // Arming anyway goes on to the exit delay despite the open contact.
        ui.click(s(R.string.arm_anyway))
        ui.waitUntil { ui.shows(s(R.string.alarm_exit_delay)) }

        ui.pin("9999")
        ui.waitUntil { ui.shows(s(R.string.pin_wrong)) }
        // Feedback is cleared so the next wait sees a fresh pin_wrong message.
        vm.clearAlarmFeedback(); ui.pin("9999")
        ui.waitUntil { ui.shows(s(R.string.pin_wrong)) }
        ui.pin("9999")   // the stand-in locks after 3
        // The marker 999 in the formatted message is replaced by \d+, so any remaining lockout
        // time matches.
        ui.waitUntil { ui.texts().any { Regex(s(R.string.pin_locked_for, 999).replace("999", "\\d+")).matches(it) } }
        // During the lockout the disarm button is disabled.
        assertTrue(SemanticsProperties.Disabled in ui.find(s(R.string.disarm)).config)
    }

    @Test
    fun rules() {
        // One camera fills a single slot, and two sit side by side in one row.
        assertEquals(listOf(GridSlot(0, 0)), CameraGrid.of(1).slots)
        assertEquals(2 to 1, CameraGrid.of(2).let { it.cols to it.rows })
        // With three, the first spans two rows in column 0 and the others stack in column 1.
        assertEquals(listOf(GridSlot(0, 0, rowSpan = 2), GridSlot(1, 0), GridSlot(1, 1)), CameraGrid.of(3).slots)
        assertEquals(4, CameraGrid.of(4).slots.size)
        // Five cameras give 3 columns by 2 rows with five slots, the first spanning two rows.
        CameraGrid.of(5).let { assertEquals(listOf(3, 2, 5, 2), listOf(it.cols, it.rows, it.slots.size, it.slots[0].rowSpan)) }

        val cam = Camera(9, "C", null, "m", "s", true, listOf(
            CameraStream("sub", 640, 360, "H264", 15, "u-sub"), CameraStream("main", 1920, 1080, "H264", 25, "u-main")))
        // With nothing chosen the main stream comes first; choosing u-sub puts it first; choosing
        // an unknown URL leaves no choice at all.
        assertEquals(listOf("u-main", "u-sub"), streamOrder(chosenStream(app, cam), cam))
        chooseStream(app, cam, "u-sub")
        assertEquals(listOf("u-sub", "u-main"), streamOrder(chosenStream(app, cam), cam))
        chooseStream(app, cam, "gone")
        assertEquals(null, chosenStream(app, cam))

        // The first call yields 28 and the second clamps to 0, never going negative.
        assertEquals(listOf(28, 0), listOf(countdown(30, 1000, 3500), countdown(5, 0, 9000)))
        // The fixture is read relative to the working directory, and entity 50 is forced open
        // before parsing.
        val home = JSONObject(File("stubs/home.json").readText())
        home.getJSONArray("entities").let { a -> (0 until a.length()).map(a::getJSONObject) }
            .first { it.getInt("id") == 50 }.getJSONObject("state").put("open", true)
        // The opened contact 50 is an online hit; 53 is the offline one.
        assertEquals(listOf(50 to false, 53 to true), safetyHits(HomeState.parse(home)).map { it.id to it.offline })

        // FLV flags byte (4) patched to audio+video, also across a read boundary; set flags stay
        fun flv(flags: Int, start: Long, chunk: Int): ByteArray {
            // A nine-byte header whose flags byte sits at index 4.
            val fix = FlvHeaderFix(ByteArrayDataSource(byteArrayOf(70, 76, 86, 1, flags.toByte(), 0, 0, 0, 9)))
            fix.open(DataSpec.Builder().setUri(Uri.EMPTY).setPosition(start).build())
            // Opening at start skips that many bytes, so with start 2 the flags byte lands at
            // out[2].
            val out = ByteArray(9 - start.toInt())
            var n = 0
            // Reads in chunk-sized pieces, so the flags byte can fall inside any piece.
            while (n < out.size) n += fix.read(out, n, minOf(chunk, out.size - n))
            return out
        }
        // Flags 0 become 5 whether read from 0 in 3-byte pieces or from 2 in 2-byte pieces; flags
        // 1 stays 1.
        assertEquals(listOf(5, 5, 1), listOf(flv(0, 0, 3)[4], flv(0, 2, 2)[2], flv(1, 0, 9)[4]).map { it.toInt() })

        // the player falls through the stream list, then reports the error
        val attempt = mutableIntStateOf(0); val error = mutableStateOf(false)
        // With streams a and b, the first error moves attempt to 1 without an error; the second,
        // on the last stream, sets error and leaves attempt at 1.
        val listener = CameraPlayerListener("C", "/p", 0L, mutableStateOf(false), error, listOf("a", "b"), attempt)
        val e = PlaybackException("x", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        listener.onPlayerError(e)
        assertEquals(1 to false, attempt.intValue to error.value)
        listener.onPlayerError(e)
        assertEquals(1 to true, attempt.intValue to error.value)
    }
}
