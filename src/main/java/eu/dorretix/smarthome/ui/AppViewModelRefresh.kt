/*
 * Hands the reply's app object (null if absent) and the stored base URL (empty if unset) to
 * Updater.check.
 */
package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.ApiResult
import eu.dorretix.smarthome.data.Updater

internal class AppViewModelRefresh(
    private val viewModel: AppViewModel,
    private val result: ApiResult,
) {
    suspend fun run() {
        Updater.check(viewModel.getApplication(), viewModel.store.baseUrl.orEmpty(), result.json.optJSONObject("app"))
    }
}
