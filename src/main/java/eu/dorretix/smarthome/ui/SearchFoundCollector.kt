package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.FoundGateway
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SearchFoundCollector(private val viewModel: AppViewModel) : FlowCollector<FoundGateway> {
    override suspend fun emit(value: FoundGateway) {
        // Stejný host (bez portu) už je v seznamu.
        val listed = { d: List<FoundGateway> -> d.any { it.baseUrl.substringBeforeLast(':') == value.baseUrl.substringBeforeLast(':') } }
        if (listed(viewModel._found.value)) return
        // Hosts that fail this check are not recorded, so a repeated emit probes them again.
        val isGateway = Api.isGateway(value.baseUrl)
        // Appends to the end, so the list keeps discovery order, unless the host came in meanwhile.
        if (isGateway) viewModel._found.update { d -> if (listed(d)) d else d + value }
    }
}
