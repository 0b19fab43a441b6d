/*
 * Tests finding and pairing the gateway, and finding it again, using GatewayStub, the UI driver
 * and AppViewModel. The first test types addresses and goes through a failed address, an expired
 * code, a blocked request, a confirmed pairing and finally the rescue list after the gateway
 * stops. The second checks how typed addresses become base URLs. The third drives AppViewModel
 * with no UI, running the main looper until its state changes.
 */
package eu.dorretix.smarthome.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.GatewayStub
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.UiDriver
import eu.dorretix.smarthome.data.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Finding, pairing and finding again the gateway. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = app.getString(id)

    /**
     * Types into the focused text field, or the only one, and then presses the connect button.
     */
    private fun UiDriver.connectTo(address: String) { type(address); click(s(R.string.connect)) }

    @Test
    fun typedAddressPairsAfterExpiryAndBlockThenRescueListsGatewaysWhenItStops() = GatewayStub(null).use { gw ->
        gw.control("set", JSONObject().put("path", "pair_seconds").put("value", 1))
        val ui = UiDriver.launch()
        // Nothing on port 1 of the loopback address answers as a gateway, so the not_a_gateway
        // toast is expected.
        ui.connectTo("127.0.0.1:1")
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.not_a_gateway) }

        ui.connectTo(gw.baseUrl.removePrefix("http://"))
        ui.waitUntil { s(R.string.pairing_expired) in ui.texts() }
        gw.control("block")
        ui.click(s(R.string.pairing_new_code))
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.pairing_blocked) }

        gw.control("unblock")
        gw.control("set", JSONObject().put("path", "pair_seconds").put("value", 300))
        ui.click(s(R.string.pairing_new_code))
        ui.waitUntil { s(R.string.pairing_waiting) in ui.texts() }
        gw.control("confirm")
        ui.waitUntil { s(R.string.nav_control) in ui.texts() }
        assertEquals(gw.baseUrl, Store(app).baseUrl)

        gw.control("stop")
        // Twice the default timeout of 10000 ms.
        ui.waitUntil(20000) { s(R.string.rescue_choose) in ui.texts() }
    }

    @Test
    fun addressFormsBecomeBaseUrls() {
        assertEquals("http://10.0.0.5", AppViewModel.gatewayUrl(" 10.0.0.5 "))
        assertEquals("http://gw.local:8080", AppViewModel.gatewayUrl("gw.local:8080"))
        assertEquals("https://gw.local", AppViewModel.gatewayUrl("https://gw.local/"))
    }

    @Test
    fun blockedDeviceIsMarkedAndAForgottenTokenGoesBackToTheSearch() = GatewayStub().use { gw ->
        gw.pairApp(app)
        gw.control("block")
        val vm = AppViewModel(app)
        // There is no activity here, so runLooperUntil runs the main looper while the view model's
        // requests get their replies.
        UiDriver.runLooperUntil { vm.blocked.value != null }
        gw.control("unblock")
        UiDriver.runLooperUntil { vm.blocked.value == null && vm.home.value != null }

        // Once the gateway forgets the tokens, the stored token is cleared but the base URL is
        // kept, and the view model goes back to the search screen.
        gw.control("forget_tokens")
        UiDriver.runLooperUntil { vm.screen.value == Screen.Search }
        assertNull(Store(app).token)
        assertNotNull(Store(app).baseUrl)
    }
}
