/*
 * Posts a close request for each entity id in order, ignoring IOExceptions so that one failure
 * does not stop the rest, then waits 800 ms and refreshes.
 */
package eu.dorretix.smarthome.ui

import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class AppViewModelCloseLeakAlarm(
    private val entityIds: List<Int>,
    private val viewModel: AppViewModel,
) {
    suspend fun run() {
        for (id in entityIds) try { viewModel.api().post("wassermelder/schliessen", JSONObject().put("entity", id)) } catch (_: IOException) { }
        delay(800)
        viewModel.refresh()
    }
}
