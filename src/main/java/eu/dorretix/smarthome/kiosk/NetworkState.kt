package eu.dorretix.smarthome.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Netz-Erreichbarkeit (WLAN/Ethernet), beobachtbar als StateFlow.
 *
 * Zwei Quellen: ein Netz-Callback (WLAN/Ethernet, sofort bei Änderung) und
 * eine 5-Sekunden-Abfrage des aktiven Netzes als Sicherung.
 */
object NetworkState {

    /**
     * Starts as true, so observers read "connected" until start() replaces it with the real state
     * of the active network.
     */
    private val _connected = MutableStateFlow(true)
    /** true = aktives Netz ist WLAN oder Ethernet. */
    val connected = _connected.asStateFlow()

    private var registered = false
    /**
     * Only touched inside synchronized(networks), because the callbacks change it.
     */
    private val networks = mutableSetOf<Network>()

    fun start(context: Context) {
        // Repeated calls do nothing, so there is only ever one callback and one poll loop.
        if (registered) return
        registered = true
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        _connected.value = connectedNow(cm)

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            // kein Internet verlangen: auch reine LAN-Netze zählen
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(networks) { networks.add(network) }
                _connected.value = true
            }

            override fun onLost(network: Network) {
                // Verlieren wir das letzte der in der Request erlaubten
                // Netze, gilt die Verbindung als weg.
                val stillAny = synchronized(networks) {
                    networks.remove(network)
                    networks.isNotEmpty()
                }
                // Becomes false only when the last matching network is gone; losing one of several
                // leaves it true.
                if (!stillAny) _connected.value = false
            }
        })

        // Sicherung gegen verpasste Callbacks: alle 5 s das aktive Netz abfragen
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val now = connectedNow(cm)
                // The poll looks only at the active network, so it overrides the callback state
                // whenever the two disagree, at most 5 s later.
                if (now != _connected.value) _connected.value = now
                // Reposts itself on the main looper with no stop condition; it runs for the life
                // of the process.
                handler.postDelayed(this, 5_000)
            }
        })
    }

    private fun connectedNow(cm: ConnectivityManager): Boolean {
        // No active network, or no capabilities for it, counts as disconnected.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
