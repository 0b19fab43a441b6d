package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.FoundGateway
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GatewayCollector(private val vm: AppViewModel) : FlowCollector<FoundGateway> {
  override suspend fun emit(gw: FoundGateway) {
    // Gateways already listed by baseUrl are skipped; update retries if another writer changed the
    // list since it was read.
    vm._found.update { current -> if (current.any { it.baseUrl == gw.baseUrl }) current else current + gw }
  }
}
