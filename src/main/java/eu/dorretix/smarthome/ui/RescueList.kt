package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.FoundGateway

/** Adds a gateway found by the rescue search to the list the home shows, once per address. */
internal object RescueList {
    fun add(model: AppViewModel, seen: LinkedHashMap<String, AppViewModel.RescueGateway>, gw: FoundGateway) {
        if (seen.containsKey(gw.baseUrl)) return
        seen[gw.baseUrl] = AppViewModel.RescueGateway(gw.name, gw.baseUrl)
        model._rescue.value = seen.values.toList()
    }
}
