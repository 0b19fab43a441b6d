package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.FoundGateway
import kotlinx.coroutines.flow.FlowCollector

internal class GatewayCollector(private val vm: AppViewModel) : FlowCollector<FoundGateway> {
  override suspend fun emit(gw: FoundGateway) {
    // Retry the swap if another writer changed the list since it was read.
    while (true) {
      val current = vm._found.value
      // Gateways already listed by baseUrl are skipped.
      if (current.any { it.baseUrl == gw.baseUrl }) return
      if (vm._found.compareAndSet(current, current + gw)) break
    }
  }
}
