package eu.dorretix.smarthome.kiosk

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import eu.dorretix.smarthome.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Schaltet den Vollbild-Kiosk auf Geräte-Ebene. Wirkt nur, wenn die App
 * Geräte-Eigentümer ist — sonst No-Op.
 */
object Kiosk {

    /**
     * Stays null until setPaused runs in this process. Only setPaused writes it.
     */
    val pausedChanged = MutableStateFlow<Boolean?>(null)

    fun isOwner(context: Context): Boolean =
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(context.packageName)

    /**
     * Wartungsmodus: Kiosk vorübergehend aus, ohne die Eigentümer-Rolle anzufassen.
     */
    fun isPaused(context: Context): Boolean =
        context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).getBoolean("paused", false)

    @SuppressLint("ApplySharedPref")
    fun setPaused(context: Context, paused: Boolean) {
        // commit (synchron), nicht apply: wird direkt danach als apply()/release() gelesen
        context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
            .edit().putBoolean("paused", paused).commit()
        // The flow is updated after the commit, so observers that read the preference see the new
        // value.
        pausedChanged.value = paused
        // The service's notification follows the maintenance state
        DisplayService.refreshNotification(context)
    }

    /** Kiosk wirklich scharf? Geräte-Eigentümer UND nicht im Wartungsmodus. */
    fun isActive(context: Context): Boolean = isOwner(context) && !isPaused(context)

    @SuppressLint("MissingPermission")
    fun apply(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Without device owner, the policy calls below are not permitted, so this is a no-op.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        // Wartungsmodus aktiv → keinen Kiosk scharf schalten, bestehenden sauber lösen
        if (isPaused(context)) { release(context); return }
        val admin = AdminReceiver.component(context)

        runCatching {
            // One runCatching covers all steps: the first failure skips the rest, unlike
            // release(). This also drops packages added via allowPackage.
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))

            // Diese App als erzwungenen HOME durchsetzen
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, home, ComponentName(context, MainActivity::class.java))

            dpm.setStatusBarDisabled(admin, true)
            dpm.setKeyguardDisabled(admin, true)
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7")
            // release() clears exactly these three restrictions. Keep both lists in sync.
            dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            // Im LockTask nur Home-Taste und Ein/Aus-Menü erlauben
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dpm.setLockTaskFeatures(
                admin,
                DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
            )
        }
    }

    /** Nimmt ein weiteres Paket in die LockTask-Liste auf. */
    fun allowPackage(context: Context, pkg: String) {
        // Without an active kiosk, the lock task list is left untouched.
        if (!isActive(context)) return    // Wartungsmodus/kein Owner → nichts tun
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = AdminReceiver.component(context)
        runCatching {
            val cur = dpm.getLockTaskPackages(admin).toMutableSet()
            // nur setzen, wenn sich die Menge geändert hat
            if (cur.add(pkg) || cur.add(context.packageName)) dpm.setLockTaskPackages(admin, cur.toTypedArray())
        }
    }

    fun release(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Not owner means nothing was set, so there is nothing to undo.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = AdminReceiver.component(context)
        // jeder Schritt isoliert: schlägt einer fehl (z. B. API-Voraussetzung), räumen die anderen trotzdem auf
        runCatching { dpm.clearPackagePersistentPreferredActivities(admin, context.packageName) }
        runCatching { dpm.setStatusBarDisabled(admin, false) }
        runCatching { dpm.setKeyguardDisabled(admin, false) }
        // An empty list removes every package, including this app, from lock task.
        runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
        listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
        ).forEach { runCatching { dpm.clearUserRestriction(admin, it) } }
    }
}
