/*
 * Checks the leak, smoke and CO alarm handling end to end through MainActivity paired with
 * GatewayStub, and the pure activeSafetyAlarms selection from a parsed HomeState. The UI test
 * changes gateway entities through the stub's control calls. It then watches the on-screen texts,
 * which shadow MediaPlayers are started, and the alarm stream volume to follow each stage of the
 * overlay and the self-test.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.ui.SafetyHit
import eu.dorretix.smarthome.ui.activeSafetyAlarms
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Leak, smoke and CO alarms and the alarm self-test. */
@RunWith(RobolectricTestRunner::class)
class SafetyAlarmsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun leakOverlayMutesClosesTheValvesAndGoesWhenDryThenASelfTestShowsItsBannerOnce() = GatewayStub().use { gw ->
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every shadow player reports a 600 000 ms duration and no preparation delay, so a started
        // alarm sound keeps playing; each created player is recorded.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        // A sound counts as playing when a started player's URI ends in that raw resource id.
        fun sounding(res: Int) = players.any { it.state == ShadowMediaPlayer.State.STARTED && it.sourceUri?.lastPathSegment == "$res" }
        gw.pairApp(app)
        val ui = UiDriver.launch()
        ui.waitUntil { s(R.string.nav_control) in ui.texts() }

        val audio = app.getSystemService(AudioManager::class.java)!!
        // The alarm volume starts at 1, so the check after muting can tell whether the
        // announcement's raise was undone.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        // Setting leak on entity 52 makes the overlay appear with the sensor and room names.
        gw.control("set_entity", JSONObject("""{"id": 52, "state": {"leak": true}}"""))
        ui.waitUntil { s(R.string.leak_alarm_title) in ui.texts() }
        assertTrue("Wassermelder Küche · Küche" in ui.texts())
        // the tablet's speech engine comes up; the announcement raises the alarm volume
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(sounding(R.raw.leak_alarm))
        ui.click(s(R.string.leak_alarm_mute))
        ui.waitUntil { s(R.string.leak_alarm_muted) in ui.texts() }
        assertFalse(sounding(R.raw.leak_alarm))
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))   // the announcement's raise undone

        // Closing the overlay leaves entity 52 dry and entity 60 closed at the gateway.
        ui.click(s(R.string.leak_alarm_close))
        ui.waitUntil { s(R.string.leak_alarm_title) !in ui.texts() }
        assertFalse(gw.entity(52).getBoolean("leak"))
        assertFalse(gw.entity(60).getBoolean("open"))

        // A 2-second smoke test shows its banner and plays the burglar sound only until it ends.
        gw.control("alarm_test", JSONObject("""{"kind": "smoke", "seconds": 2}"""))
        val banner = s(R.string.alarm_test_banner, s(R.string.alarm_kind_smoke))
        ui.waitUntil { banner in ui.texts() }
        assertTrue(sounding(R.raw.burglar_alarm))
        ui.waitUntil { banner !in ui.texts() }
        assertFalse(sounding(R.raw.burglar_alarm))
        // later refreshes carry the same test: it does not start again
        repeat(70) { Thread.sleep(50); ui.waitMs(100); assertFalse(banner in ui.texts()) }
    }

    @Test
    fun activeAlarmsAreTheSensorsReportingLeakSmokeOrCoWithRoomAndOfflineMark() {
        // Entity 1 is in a known room; 2 is offline with no room; 3 names the unknown room 9; 4
        // has every flag false; 5 and 6 carry no safety state.
        val h = HomeState.parse(JSONObject("""{"rooms": [{"id": 2, "name": "Küche"}], "entities": [
            {"id": 1, "name": "W", "room": 2, "online": true, "state": {"leak": true}},
            {"id": 2, "name": "R", "online": false, "state": {"smoke": true}},
            {"id": 3, "name": "C", "room": 9, "state": {"co": true}},
            {"id": 4, "name": "dry", "online": false, "state": {"leak": false, "smoke": false, "co": false}},
            {"id": 5, "name": "door", "state": {"open": true}},
            {"id": 6, "name": "no state"}]}"""))
        // Hits keep entity order, and room 9 resolves to null; only an explicit online false marks
        // a hit offline, so entity 3 without the field is not offline.
        assertEquals(listOf(SafetyHit(1, "leak", "W", "Küche", false), SafetyHit(2, "smoke", "R", null, true),
            SafetyHit(3, "co", "C", null, false)), activeSafetyAlarms(h))
    }
}
