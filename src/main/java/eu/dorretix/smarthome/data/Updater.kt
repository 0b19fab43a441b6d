package eu.dorretix.smarthome.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.kiosk.Kiosk
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * App updates from the gateway: the `app` block of zustand {version_code, version_name, path}.
 * A newer app is downloaded and installed through PackageInstaller, silently, as device owner
 * only; one install at a time. The package replace restarts the app (UpdatedReceiver).
 */
object Updater {
    /** Outcome of the manual check, shown by UpdateCheckDialog. */
    enum class Outcome { CHECKING, CURRENT, OFFLINE, NO_APP, GATEWAY_ERROR, NOT_OWNER, BUSY, FAILED }

    private const val ACTION = "eu.dorretix.smarthome.UPDATE_STATUS"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _installing = MutableStateFlow<String?>(null)
    /** Version name while it downloads and installs, else null. */
    val installing: StateFlow<String?> = _installing.asStateFlow()
    /** A version whose install failed is not tried again by the automatic check. */
    private var failedCode = 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("updater", Context.MODE_PRIVATE)

    /** Once after the restart into the installed version: its name, else null. */
    fun takeJustUpdated(ctx: Context): String? {
        val p = prefs(ctx)
        val code = p.getInt("code", 0)
        if (code == 0 || code > BuildConfig.VERSION_CODE) return null
        return p.getString("name", null).also { p.edit().clear().apply() }
    }

    /** From each zustand refresh: installs a newer app when this app is device owner. */
    suspend fun check(ctx: Context, baseUrl: String, app: JSONObject?) {
        val code = app?.optInt("version_code") ?: return
        if (code > BuildConfig.VERSION_CODE && code != failedCode && Kiosk.isOwner(ctx)) start(ctx, baseUrl, app)
    }

    /** The check asked for by hand: fetches zustand; an install it starts ends the app, or FAILED. */
    suspend fun manualCheck(ctx: Context, baseUrl: String, api: Api): Outcome {
        val r = try { api.get("zustand") } catch (_: IOException) { return Outcome.OFFLINE }
        val app = r.json.optJSONObject("app")
        return when {
            r.status !in 200..299 -> Outcome.GATEWAY_ERROR
            app == null -> Outcome.NO_APP
            app.optInt("version_code") <= BuildConfig.VERSION_CODE -> Outcome.CURRENT
            !Kiosk.isOwner(ctx) -> Outcome.NOT_OWNER
            !start(ctx, baseUrl, app) -> Outcome.BUSY
            else -> { installing.first { it == null }; Outcome.FAILED }
        }
    }

    /** False while another install runs. */
    private fun start(ctx: Context, baseUrl: String, app: JSONObject): Boolean {
        if (!_installing.compareAndSet(null, app.optString("version_name"))) return false
        val c = ctx.applicationContext
        val code = app.optInt("version_code")
        scope.launch { if (!runCatching { install(c, baseUrl, app, code) }.getOrDefault(false)) failed(c, code) }
        return true
    }

    private suspend fun install(ctx: Context, baseUrl: String, app: JSONObject, code: Int): Boolean {
        val file = File(ctx.cacheDir, "update.apk")
        if (!Api(baseUrl, Store(ctx).token).download(app.optString("path"), file)) return false
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        pi.openSession(pi.createSession(params)).use { s ->
            s.openWrite("app.apk", 0, file.length()).use { out -> file.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // Remembered for takeJustUpdated after the restart
            prefs(ctx).edit().putInt("code", code).putString("name", app.optString("version_name")).apply()
            // The installer reports back to this receiver; success replaces (and restarts) the app
            ContextCompat.registerReceiver(ctx, object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    ctx.unregisterReceiver(this)
                    if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_SUCCESS) failed(ctx, code)
                }
            }, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
            s.commit(PendingIntent.getBroadcast(ctx, 0, Intent(ACTION).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
        }
        return true
    }

    private fun failed(ctx: Context, code: Int) {
        failedCode = code
        prefs(ctx).edit().clear().apply()
        _installing.value = null
    }
}
