/*
 * Exercises the phone-flavour parts in the tablet build. The view-model tests cover the e-mail
 * code login against GatewayStub and unpairing from the phone menu. The AppLock tests cover the
 * PIN lock screen, the PIN reset and the background relock timing. The helper test covers the pure
 * start-order and error-mapping functions. compose() mounts Compose content in a bare
 * ComponentActivity. View-model tests wait by running the looper until the screen state matches,
 * and both cancel their viewModelScope at the end so no coroutine outlives the test.
 */
package eu.dorretix.smarthome

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.Store
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.ImTheme
import eu.dorretix.smarthome.ui.PhoneLockScreen
import eu.dorretix.smarthome.ui.PhoneMenu
import eu.dorretix.smarthome.ui.Screen
import eu.dorretix.smarthome.ui.phoneError
import eu.dorretix.smarthome.ui.phoneStartOrder
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** The phone flavour's parts, reached in this tablet build without the flavour switch. */
@RunWith(RobolectricTestRunner::class)
// AppLock's clock follows Robolectric's fake one, so a minute in the background passes at once
@Config(instrumentedPackages = ["eu.dorretix.smarthome.data.AppLock"])
class PhoneTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = app.getString(id)
    /** a node's click action, for one not laid out in the window (yet) */
    private fun UiDriver.press(t: String) { find(t).config[SemanticsActions.OnClick].action!!(); idle() }
    private fun compose(content: @androidx.compose.runtime.Composable () -> Unit) =
        UiDriver.launch(ComponentActivity::class.java).also { it.activity.setContent { ImTheme { content() } }; it.idle() }

    @Test
    fun phoneLoginSignsInWithTheMailedCode() = GatewayStub(null).use { gw ->
        val vm = AppViewModel(app)
        fun login() = vm.screen.value as Screen.PhoneLogin
        // Runs the looper, watching vm.screen, until cond holds.
        fun waitFor(cond: () -> Boolean) = UiDriver.runLooperUntil(seen = { vm.screen.value }, cond = cond)
        // connect enters PhoneLogin only when BuildConfig.PHONE; the test sets the screen it would set
        vm._screen.value = Screen.PhoneLogin(gw.baseUrl)
        vm.phoneRequestCode("nobody@example.org")
        waitFor { login().error == "unknown_email" }
        vm.phoneRequestCode("anna@example.org")
        // A nonzero request marks that the gateway accepted the address and sent a code.
        waitFor { login().request != 0 }
        vm.phoneConfirm("x")
        waitFor { login().error == "wrong_code" }
        // Changing the e-mail returns to a login state holding the URL and the last address, with
        // every other field at its default.
        vm.phoneChangeEmail()
        assertEquals(Screen.PhoneLogin(gw.baseUrl, "anna@example.org"), vm.screen.value)
        vm.phoneRequestCode("anna@example.org")
        waitFor { login().request != 0 }
        // The right code is fetched for that address from the stub's control interface.
        vm.phoneConfirm(gw.control("phone_code", JSONObject().put("email", "anna@example.org")).getString("code"))
        waitFor { vm.home.value?.account?.email == "anna@example.org" }
        assertEquals(Screen.Home, vm.screen.value)
        // A successful sign-in stores the gateway URL in Store.
        assertEquals(gw.baseUrl, Store(app).baseUrl)
        vm.viewModelScope.cancel()
    }

    @Test
    fun menuSettingsUnpairFromTheGateway() = GatewayStub().use { gw ->
        gw.pairApp(app)
        val vm = AppViewModel(app)
        val ui = compose { PhoneMenu(vm) }
        // The tap near the top-left corner opens the menu, so its settings entry can be clicked.
        ui.tap(24f, 24f)
        ui.click(s(R.string.menu_settings))
        assertTrue(ui.shows(s(R.string.sec_clock_fixed)))
        ui.press(s(R.string.unpair))   // below the window's bottom
        ui.waitUntil { ui.shows(s(R.string.unpair_title)) }
        ui.click(s(R.string.unpair))
        ui.waitUntil { vm.screen.value == Screen.Search }
        assertNull(Store(app).token)
        // After unpairing, the gateway answers the old token with 401.
        assertEquals(401, runBlocking { Api(gw.baseUrl, gw.token).get("zustand").status })
        vm.viewModelScope.cancel()
    }

    @Test
    fun lockScreenUnlocksWithThePinOnly() {
        // AppLock holds global state, so the PIN is set and the lock engaged before the screen is
        // mounted.
        AppLock.setPin(app, "1234")
        AppLock.lock()
        val ui = compose { PhoneLockScreen(false) {} }
        "56785678".forEach { ui.press(it.toString()) }
        assertTrue(AppLock.locked.value)
        "1234".forEach { ui.press(it.toString()) }
        assertFalse(AppLock.locked.value)
        // every wrong guess of the PIN's length is counted: the fifth one starts the wait
        repeat(5) { d -> "567$d".forEach { ui.press(it.toString()) } }
        assertTrue(AppLock.waitUntil.value > 0L)
    }

    @Test
    fun pinResetOncePerTimestampAndRelockAfterAMinuteAway() {
        AppLock.setPin(app, "1234")
        // Timestamp 0 changes nothing; 100 resets once and clears the PIN; 100 again is refused;
        // the later 200 is applied.
        assertFalse(AppLock.applyReset(app, 0))
        assertTrue(AppLock.applyReset(app, 100) && !AppLock.hasPin(app))
        AppLock.setPin(app, "1234")
        assertFalse(AppLock.applyReset(app, 100))
        assertTrue(AppLock.applyReset(app, 200))

        AppLock.unlock()
        // Exactly 60 s away keeps it unlocked; 61 s relocks it.
        AppLock.wentBackground(); ShadowSystemClock.advanceBy(Duration.ofSeconds(60)); AppLock.cameBack()
        assertFalse(AppLock.locked.value)
        AppLock.wentBackground(); ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); AppLock.cameBack()
        assertTrue(AppLock.locked.value)
    }

    @Test
    fun startOrderAndLoginErrorRules() {
        val keys = listOf("weather", "alarm", "scenes")
        // With no saved order, every key is listed, enabled, in the given order.
        assertEquals(keys.map { it to true }, phoneStartOrder(emptyList(), keys))
        assertEquals(listOf("scenes" to false, "weather" to true, "alarm" to true),
            phoneStartOrder(listOf("gone" to true, "scenes" to false, "weather" to true), keys))

        // Null and empty mean no error; a key with no mapping falls back to the slow message.
        assertNull(phoneError(null))
        assertNull(phoneError(""))
        assertEquals(R.string.phone_err_throttled, phoneError("throttled"))
        assertEquals(R.string.phone_err_old_gateway, phoneError("old_gateway"))
        assertEquals(R.string.phone_err_slow, phoneError("slow"))
        assertEquals(R.string.phone_err_slow, phoneError("something_new"))
    }
}
