/*
 * Posts an alarm action with a force flag and an optional PIN, then maps the server reply to a
 * single AlarmFeedback on the view model and refreshes. A network IOException is treated like an
 * unknown error code: both show failText.
 */
package eu.dorretix.smarthome.ui

import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class AppViewModelAlarm(
    private val action: String,
    private val force: Boolean,
    private val pin: String?,
    private val viewModel: AppViewModel,
    private val failText: String,
    private val wrongText: String,
    private val lockedText: String,
) {
    suspend fun run() {
        val result = try { viewModel.api().post("alarm", JSONObject().put("action", action).put("force", force).also { if (pin != null) it.put("pin", pin) }) } catch (_: IOException) { null }
        when {
            result == null -> viewModel._alarmFeedback.value = AlarmFeedback(pinError = failText)
            result.ok -> viewModel._alarmFeedback.value = AlarmFeedback()
            result.error == "wrong_pin" -> viewModel._alarmFeedback.value = AlarmFeedback(pinError = wrongText)
            result.error == "locked" -> {
                // Server tells how many seconds the lock lasts; clamp to 1 s .. 1 h
                val seconds = result.json.optInt("retry_in", 60).coerceIn(1, 3600)
                // A retry_in of 90 sets lockedUntil to now plus 90 000 ms. A missing retry_in
                // falls back to 60 s.
                viewModel._alarmFeedback.value = AlarmFeedback(pinError = lockedText, lockedUntil = System.currentTimeMillis() + seconds * 1000L)
            }
            result.error == "open_sensors" -> {
                val names = result.json.optJSONArray("open")
                    ?.let { array -> (0 until array.length()).map { array.optString(it) } }
                    .orEmpty()
                // pending and pendingPin keep the action and PIN alongside the open sensor names.
                // A missing "open" array gives an empty list.
                viewModel._alarmFeedback.value = AlarmFeedback(openSensors = names, pending = action, pendingPin = pin)
            }
            else -> viewModel._alarmFeedback.value = AlarmFeedback(pinError = failText)
        }
        // Every branch, failures included, ends with this 500 ms pause and then a refresh.
        delay(500)
        viewModel.refresh()
    }
}
