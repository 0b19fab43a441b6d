package eu.dorretix.smarthome.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Síťová smyčka záchranného hledání: živé objevování bran, po 3 s fallback přes sken podsítě
// (jen když se zatím nic nenašlo).
internal suspend fun CoroutineScope.runRescueLoop(
    model: AppViewModel,
    seen: LinkedHashMap<String, AppViewModel.RescueGateway>,
) {
    launch { model.discovery.gateways().collect { gw -> RescueList.add(model, seen, gw) } }
    delay(3000)
    // The subnet scan runs only if live discovery found nothing within 3 s.
    if (seen.isEmpty()) {
        model.discovery.scanSubnet().collect { gw -> RescueList.add(model, seen, gw) }
    }
    // Never returns normally; only cancellation ends it.
    delay(Long.MAX_VALUE)
}
