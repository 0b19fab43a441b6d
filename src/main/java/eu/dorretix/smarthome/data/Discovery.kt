package eu.dorretix.smarthome.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Finds the gateway on the local network through mDNS service type "_imsmarthome._tcp.".
 * [scanSubnet] probes the device's own /24 subnet over HTTP instead.
 */
class Discovery(private val context: Context) {

    fun gateways(): Flow<FoundGateway> = callbackFlow {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // mDNS answers arrive as Wi-Fi multicast, which is only delivered while this lock is held.
        // Without reference counting, the single release in awaitClose frees it.
        val lock = wifi.createMulticastLock("im-discovery").apply { setReferenceCounted(false); acquire() }

        // Found services are queued and resolved one at a time.
        val pending = ArrayDeque<NsdServiceInfo>()
        var resolving = false
        // NsdManager can fail a resolve started while another is still running, so resolves run
        // strictly one after another.
        fun resolveNext() {
            if (resolving || pending.isEmpty()) return
            resolving = true
            nsd.resolveService(pending.removeFirst(), object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    // A failed resolve must still advance the queue, or every later service would
                    // wait forever.
                    resolving = false; resolveNext()
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    resolving = false
                    val ip = info.host?.hostAddress
                    // only an IPv4 address
                    if (ip != null && ':' !in ip) {
                        // trySend, because this callback cannot suspend; it drops the result once
                        // the flow is closed.
                        trySend(FoundGateway(info.serviceName, "http://$ip:${info.port}"))
                    }
                    resolveNext()
                }
            })
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) { pending.addLast(info); resolveNext() }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)

        awaitClose {
            // stopServiceDiscovery throws if the listener is not registered, for example after a
            // failed start.
            runCatching { nsd.stopServiceDiscovery(listener) }
            lock.release()
        }
    }

    /**
     * Fallback: probes every other host in the device's own /24 subnet in parallel
     * (at most 48 at a time) by fetching /api/v1/info to check whether it is the gateway.
     */
    fun scanSubnet(): Flow<FoundGateway> = channelFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return@channelFlow
        val ip = link.linkAddresses.map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress } ?: return@channelFlow
        val bytes = ip.address
        // Bytes are signed, so masking is needed: 192 is stored as -64, and (-64 and 0xff) = 192.
        val own = bytes[3].toInt() and 0xff
        val sem = Semaphore(48)
        // The subnet is always treated as /24, whatever the real prefix length. Hosts 0 and 255
        // are skipped.
        for (host in 1..254) {
            if (host == own) continue
            val addr = "${bytes[0].toInt() and 0xff}.${bytes[1].toInt() and 0xff}.${bytes[2].toInt() and 0xff}.$host"
            launch(Dispatchers.IO) {
                // All 253 coroutines start at once; the semaphore lets only 48 probe at a time.
                sem.acquire()
                try {
                    probe(addr)?.let { name -> send(FoundGateway(name, "http://$addr")) }
                } finally { sem.release() }
            }
        }
    }

    // Returns the home name (or the product name if it is blank) if this host is a gateway,
    // otherwise null. The connection has short timeouts so dead hosts drop out fast.
    private fun probe(ip: String): String? = try {
        val conn = (URL("http://$ip/api/v1/info").openConnection() as HttpURLConnection).apply {
            // Times are in milliseconds, so a silent host costs at most about 2.2 s.
            connectTimeout = 700; readTimeout = 1500
        }
        try {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (json.optString("product") == "iM Smart Home Gateway")
                json.optString("home").ifBlank { "iM Smart Home Gateway" } else null
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        // Refused, timed-out or non-JSON replies all mean "not a gateway".
        null
    }

    private companion object {
        const val SERVICE_TYPE = "_imsmarthome._tcp."
    }
}
