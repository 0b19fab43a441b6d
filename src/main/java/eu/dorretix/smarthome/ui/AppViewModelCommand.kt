/*
 * Sends one command for an entity, with an optional value, and shows failText on a network error
 * or a reply that is not ok.
 */
package eu.dorretix.smarthome.ui

import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class AppViewModelCommand(
    private val entityId: Int,
    private val command: String,
    private val value: String?,
    private val viewModel: AppViewModel,
    private val failText: String,
) {
    suspend fun run() {
        val result = try { viewModel.api().post("befehl", JSONObject().put("entity", entityId).put("command", command).also { if (value != null) it.put("value", value) }) } catch (_: IOException) { null }
        if (result == null || !result.ok) viewModel._message.value = failText
        // The refresh follows after 600 ms whether or not the command succeeded.
        delay(600)
        viewModel.refresh()
    }
}
