/*
 * Posts the given entity ids as a JSON array and sets failText on a network error or a reply that
 * is not ok. It then refreshes at once, with no delay.
 */
package eu.dorretix.smarthome.ui

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal class AppViewModelSaveHomeEntities(
    private val ids: List<Int>,
    private val viewModel: AppViewModel,
    private val failText: String,
) {
    suspend fun run() {
        val result = try { viewModel.api().post("startseite-geraete", JSONObject().put("ids", JSONArray(ids))) } catch (_: IOException) { null }
        if (result == null || !result.ok) viewModel._message.value = failText
        viewModel.refresh()
    }
}
