package eu.dorretix.smarthome.ui

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.GatewayStub
import eu.dorretix.smarthome.MainActivity
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.UiDriver
import eu.dorretix.smarthome.data.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Finding and pairing the gateway, as MainActivity joins it (job 2-4). */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = app.getString(id)
    private fun start() = UiDriver.launch().also { it.idle() }

    private fun UiDriver.connectTo(address: String) { type(address); click(s(R.string.connect)) }

    @Test
    fun typedAddressPairsAndOpensTheHomeThenRescueListsGatewaysWhenItStops() = GatewayStub(null).use { gw ->
        val ui = start()
        ui.connectTo("127.0.0.1:1")
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.not_a_gateway) }

        ui.connectTo(gw.baseUrl.removePrefix("http://"))
        ui.waitUntil { s(R.string.pairing_title) in ui.texts() }
        gw.control("confirm")
        ui.waitUntil { s(R.string.nav_control) in ui.texts() }
        assertEquals(gw.baseUrl, Store(app).baseUrl)

        gw.control("stop")
        ui.waitUntil(20000) { s(R.string.rescue_choose) in ui.texts() }
    }

    @Test
    fun addressFormsBecomeBaseUrls() {
        assertEquals("http://10.0.0.5", AppViewModel.gatewayUrl(" 10.0.0.5 "))
        assertEquals("http://gw.local:8080", AppViewModel.gatewayUrl("gw.local:8080"))
        assertEquals("https://gw.local", AppViewModel.gatewayUrl("https://gw.local/"))
    }

    @Test
    fun expiredCodeOffersANewOneAndABlockedDeviceIsRefused() = GatewayStub(null).use { gw ->
        gw.control("set", JSONObject().put("path", "pair_seconds").put("value", 1))
        val ui = start()
        ui.connectTo(gw.baseUrl)
        ui.waitUntil { s(R.string.pairing_new_code) in ui.texts() }

        gw.control("block")
        ui.click(s(R.string.pairing_new_code))
        ui.waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.pairing_blocked) }
    }

    @Test
    fun gatewayThatForgotTheTokenSendsTheAppBackToTheSearch() = GatewayStub().use { gw ->
        gw.pairApp(app)
        val ui = start()
        val vm = ViewModelProvider(ui.activity)[AppViewModel::class.java]
        gw.control("forget_tokens")
        ui.waitUntil { vm.screen.value == Screen.Search }
        assertNull(Store(app).token)
    }

    @Test
    fun blockedDeviceShowsTheBlockedScreen() = GatewayStub().use { gw ->
        gw.pairApp(app)
        gw.control("block")
        val ui = start()
        ui.waitUntil { s(R.string.blocked_title) in ui.texts() }
    }
}
