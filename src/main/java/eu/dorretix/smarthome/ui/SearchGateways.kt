/*
 * Feeds discovered gateways into the view model's list, skipping duplicate baseUrls.
 */
package eu.dorretix.smarthome.ui

suspend fun AppViewModel.collectGateways() {
  discovery.gateways().collect(GatewayCollector(this))
}
