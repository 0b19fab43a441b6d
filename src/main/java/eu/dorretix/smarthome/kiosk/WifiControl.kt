/*
 * Keeps the panel's Wi-Fi state in three StateFlows (network list, radio flag, connected SSID) for
 * the UI to observe. open first tries, as Device Owner, to grant location permission and turn
 * location on, then registers one receiver that calls refresh on every scan, Wi-Fi state or
 * network event, then refreshes and starts a scan. refresh rebuilds every flow from WifiManager,
 * while setEnabled and connect change the radio or saved networks, and their outcome reaches the
 * flows through later broadcasts.
 */
package eu.dorretix.smarthome.kiosk

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Wi-Fi ovládání panelu — scan, připojení, zapnutí/vypnutí. */
object WifiControl {

    /**
     * One entry per SSID; level is a 0..3 bucket from calculateSignalLevel, not dBm.
     */
    data class Net(val ssid: String, val level: Int, val security: Security, val connected: Boolean)
    enum class Security { OPEN, WEP, WPA, SAE }

    private val _nets = MutableStateFlow<List<Net>>(emptyList())
    val nets: StateFlow<List<Net>> = _nets.asStateFlow()
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    /**
     * Unquoted SSID of the associated network, or null when not associated or the SSID is blank or
     * unknown.
     */
    private val _current = MutableStateFlow<String?>(null)
    val current: StateFlow<String?> = _current.asStateFlow()

    /**
     * Set between open and close, so a repeated open does not register a second receiver.
     */
    private var receiver: BroadcastReceiver? = null

    private fun wm(c: Context): WifiManager =
        c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun open(c: Context) {
        prepare(c)
        // A repeated open still reruns prepare, refresh and scan.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, i: Intent) {
                    refresh(ctx)
                }
            }
            val f = IntentFilter().apply {
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }
            // Registered on the application context, which is also where close unregisters it.
            c.applicationContext.registerReceiver(receiver, f)
        }
        refresh(c)
        // Scanning is asynchronous; results arrive via SCAN_RESULTS_AVAILABLE_ACTION, which calls
        // refresh again.
        scan(c)
    }

    fun close(c: Context) {
        // runCatching absorbs the exception thrown if the receiver is already unregistered.
        receiver?.let { runCatching { c.applicationContext.unregisterReceiver(it) } }
        receiver = null
    }

    /**
     * Jako Device Owner udělí aplikaci runtime oprávnění polohy a
     * zapne systémovou polohu.
     */
    private fun prepare(c: Context) {
        val dpm = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Does nothing unless this app is device owner; each failed grant or location toggle is
        // also ignored.
        if (!dpm.isDeviceOwnerApp(c.packageName)) return
        val admin = AdminReceiver.component(c)
        for (perm in listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )) {
            runCatching {
                dpm.setPermissionGrantState(
                    admin, c.packageName, perm,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                )
            }
        }
        // API 30+ has setLocationEnabled; older releases set LOCATION_MODE through secure settings
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { dpm.setLocationEnabled(admin, true) }
        } else {
            runCatching { dpm.setSecureSetting(admin, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY.toString()) }
        }
    }

    @Suppress("DEPRECATION")
    fun scan(c: Context) {
        runCatching { wm(c).startScan() }
    }

    @Suppress("DEPRECATION")
    fun setEnabled(c: Context, on: Boolean) {
        runCatching { wm(c).isWifiEnabled = on }
        // Set to the requested value even if the call failed; the next refresh replaces it with
        // the real state.
        _enabled.value = on
        if (!on) {
            _nets.value = emptyList()
            _current.value = null
        }
    }

    @Suppress("DEPRECATION")
    fun refresh(c: Context) {
        val w = wm(c)
        _enabled.value = w.isWifiEnabled
        val cur = runCatching { w.connectionInfo }.getOrNull()
        // connectionInfo reports quoted SSIDs, so "Home" in quotes becomes Home; UNKNOWN_SSID
        // counts as none.
        val curSsid = cur?.ssid?.trim('"')?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
        // networkId -1 means not associated, so current becomes null even when an SSID string came
        // back.
        val connected = runCatching { (cur?.networkId ?: -1) != -1 }.getOrDefault(false)
        _current.value = if (connected) curSsid else null

        // Blank-SSID results are dropped; access points with the same SSID merge, keeping the
        // strongest one's level and capabilities.
        val results = runCatching { w.scanResults }.getOrNull().orEmpty()
        _nets.value = results
            .filter { it.SSID.isNotBlank() }
            .groupBy { it.SSID }
            .map { (ssid, arr) ->
                val best = arr.maxBy { it.level }
                Net(
                    ssid = ssid,
                    level = WifiManager.calculateSignalLevel(best.level, 4),
                    security = securityOf(best.capabilities),
                    connected = ssid == _current.value,
                )
            }
            .sortedWith(compareByDescending<Net> { it.connected }.thenByDescending { it.level }.thenBy { it.ssid.lowercase() })
    }

    /**
     * Strings containing both SAE and PSK map to WPA, so connect uses PSK; only SAE without PSK
     * becomes SAE, and anything without these tokens counts as OPEN.
     */
    private fun securityOf(caps: String): Security = when {
        caps.contains("SAE") && !caps.contains("PSK") -> Security.SAE
        caps.contains("PSK") || caps.contains("WPA") -> Security.WPA
        caps.contains("WEP") -> Security.WEP
        else -> Security.OPEN
    }

    @Suppress("DEPRECATION")
    fun connect(c: Context, net: Net, password: String): Boolean {
        val w = wm(c)
        // The enabled flow only catches up on the next refresh.
        if (!w.isWifiEnabled) w.isWifiEnabled = true
        val ssid = "\"${net.ssid}\""
        // smazat starou konfiguraci pro stejné SSID
        runCatching {
            // Saved configurations hold the quoted SSID, hence the quoted match; old entries are
            // removed so the new password is the one used.
            w.configuredNetworks?.filter { it.SSID == ssid }?.forEach { w.removeNetwork(it.networkId) }
        }
        val conf = WifiConfiguration().apply {
            SSID = ssid
            when (net.security) {
                Security.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                Security.WEP -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    // Exactly 10 or 26 hex digits are a raw key and stay unquoted; anything else,
                    // such as abcde, is quoted as an ASCII key.
                    wepKeys[0] = if (password.matches(Regex("^[0-9A-Fa-f]{10}$|^[0-9A-Fa-f]{26}$"))) password else "\"$password\""
                    wepTxKeyIndex = 0
                }
                Security.WPA -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    preSharedKey = "\"$password\""
                }
                Security.SAE -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE)
                    }
                    preSharedKey = "\"$password\""
                }
            }
        }
        val id = runCatching { w.addNetwork(conf) }.getOrDefault(-1)
        // Failure or an exception gives -1, returning false before the current connection is
        // dropped.
        if (id == -1) return false
        // nejdřív odpojit staré, pak povolit nové a explicitně požádat o připojení
        runCatching { w.disconnect() }
        // true only means enableNetwork accepted the request; association shows up later through
        // NETWORK_STATE_CHANGED_ACTION and refresh.
        val ok = runCatching { w.enableNetwork(id, true) }.getOrDefault(false)
        runCatching { w.reconnect() }
        return ok
    }
}
