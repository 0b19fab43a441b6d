/*
 * Holds status and parsed body; ok needs a 2xx status and "ok": true.
 */
package eu.dorretix.smarthome.data

import org.json.JSONObject

data class ApiResult(val status: Int, val json: JSONObject) {
    val ok: Boolean get() = status in 200..299 && json.optBoolean("ok", false)
    val error: String get() = json.optString("error", "")
}
