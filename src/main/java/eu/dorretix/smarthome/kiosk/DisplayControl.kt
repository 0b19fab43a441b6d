package eu.dorretix.smarthome.kiosk

import android.content.Context
import eu.dorretix.smarthome.data.DeviceSettings
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Display state of the panel: dim shade, blackout and screensaver, from idle time, night hours
 * and the display commands that arrive over MQTT. The shade only darkens the app's own picture;
 * the window brightness stays as it is.
 *
 * MQTT payload (on the topics of the gateway's `mqtt` block): one plain word, case and blanks
 * ignored; anything else is ignored.
 *   wake         screen on at brightActive, screensaver off, idle clock restarted
 *   dim          dims to brightDim (brightStep per second) until a touch or `wake`
 *   off          black screen until `wake` (or a touch when settings.touchWake)
 *   screensaver  screensaver now, until a touch or `wake`
 *
 * Rules, checked once a second by tick():
 * - dimAfter s idle (0 = never): brightness steps from brightActive down by brightStep to brightDim.
 * - sleepAfterDim s after the dimming began (0 = never): blackout.
 * - screenTimeout s idle (null or 0 = none): blackout.
 * - screensaverMinutes idle (0 = never): screensaver.
 * - night hours nightFrom..nightUntil (may cross midnight): dimming or screensaver become blackout.
 * - a touch ends all of it and restarts the idle clock; only `off` needs touchWake for that.
 */
object DisplayControl {
    private val _blackout = MutableStateFlow(false)
    val blackout: StateFlow<Boolean> = _blackout.asStateFlow()
    /** Alpha of the black shade over the app: 1 - brightness / 100. */
    private val _dimShade = MutableStateFlow(0f)
    val dimShade: StateFlow<Float> = _dimShade.asStateFlow()
    private val _screensaver = MutableStateFlow(false)
    val screensaver: StateFlow<Boolean> = _screensaver.asStateFlow()

    /** The device settings in force; the view model sets them on every refresh. */
    @Volatile var settings: DeviceSettings? = null

    /** Clock in ms; tests replace it. */
    internal var now: () -> Long = System::currentTimeMillis

    private val COMMANDS = setOf("wake", "dim", "off", "screensaver")
    private var lastActive = 0L
    private var bright = 100
    /** The last MQTT command other than wake, until a touch or wake ends it. */
    private var command: String? = null

    /** A touch: wakes the display unless it was switched off by command without touchWake. */
    fun userActive(ctx: Context) {
        if (command == "off" && settings?.touchWake != true) return
        wake()
    }

    fun tick(ctx: Context) {
        val s = settings ?: return
        // The idle clock starts at the first tick.
        if (lastActive == 0L) lastActive = now()
        val idle = (now() - lastActive) / 1000
        val dimming = command == "dim" || s.dimAfter in 1..idle
        bright = if (dimming) dimStep(bright, s) else s.brightActive
        val saver = command == "screensaver" || s.screensaverMinutes in 1..idle / 60
        val t = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalTime()
        val black = command == "off" ||
            (s.dimAfter > 0 && s.sleepAfterDim > 0 && idle >= s.dimAfter + s.sleepAfterDim) ||
            (s.screenTimeout ?: 0) in 1..idle ||
            ((dimming || saver) && isNight(s.nightFrom, s.nightUntil, t))
        _blackout.value = black
        _screensaver.value = saver && !black
        _dimShade.value = shade(bright)
    }

    fun handle(ctx: Context, payload: String, s: DeviceSettings) {
        settings = s
        when (val c = parse(payload)) {
            null -> return
            "wake" -> wake()
            else -> { command = c; tick(ctx) }
        }
    }

    private fun wake() {
        command = null
        lastActive = now()
        bright = settings?.brightActive ?: 100
        _blackout.value = false
        _screensaver.value = false
        _dimShade.value = shade(bright)
    }

    private fun shade(bright: Int) = (1f - bright / 100f).coerceIn(0f, 1f)

    /** The command word of an MQTT payload, or null when it is none. */
    internal fun parse(payload: String): String? = payload.trim().lowercase().takeIf { it in COMMANDS }

    /** One dimming step: brightStep (at least 1) down, not below brightDim. */
    internal fun dimStep(bright: Int, s: DeviceSettings): Int =
        (bright - s.brightStep.coerceAtLeast(1)).coerceAtLeast(s.brightDim)

    /** True when t lies in from..until ("HH:mm", until excluded); from > until spans midnight. */
    internal fun isNight(from: String, until: String, t: LocalTime): Boolean {
        val f = runCatching { LocalTime.parse(from) }.getOrNull() ?: return false
        val u = runCatching { LocalTime.parse(until) }.getOrNull() ?: return false
        return if (f <= u) t >= f && t < u else t >= f || t < u
    }
}
