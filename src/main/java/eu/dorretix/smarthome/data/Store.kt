package eu.dorretix.smarthome.data

import android.content.Context
import java.util.UUID

/**
 * The pairing and the app's own settings in private preferences. Every instance reads the same
 * file, so a fresh Store sees what another one wrote.
 */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("im_store", Context.MODE_PRIVATE)

    val baseUrl: String? get() = prefs.getString("base_url", null)
    val token: String? get() = prefs.getString("token", null)

    /** Made once on first use; it names this device to the gateway. */
    val deviceUid: String
        get() = prefs.getString("uid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }

    /** Gateway address handed over at provisioning; tried at start while unpaired. */
    val gatewayHint: String? get() = prefs.getString("gateway_hint", null)
    fun setGatewayHint(url: String) { prefs.edit().putString("gateway_hint", url).apply() }

    fun save(baseUrl: String, token: String?) {
        prefs.edit().putString("base_url", baseUrl).putString("token", token).apply()
    }

    fun forgetToken() { prefs.edit().remove("token").apply() }

    /** Phone start tabs in their order, each with its on/off flag ("key:1,key:0"). */
    var phoneStart: List<Pair<String, Boolean>>
        get() = prefs.getString("phone_start", "").orEmpty().split(',').filter { ':' in it }
            .map { it.substringBefore(':') to (it.substringAfter(':') == "1") }
        set(v) { prefs.edit().putString("phone_start", v.joinToString(",") { "${it.first}:${if (it.second) 1 else 0}" }).apply() }
}
