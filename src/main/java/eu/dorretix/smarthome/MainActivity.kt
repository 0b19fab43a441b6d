/*
 * Runs the app's single activity, which keeps the display on, hides the system bars, forces
 * landscape on tablets, applies the kiosk lock task and then draws the Compose screen that
 * AppViewModel selects. Lifecycle callbacks report foreground and background changes to AppLock
 * and re-request the lock task on every resume. Unlocking the app lock goes through
 * BiometricPrompt on Android 10 and later and falls back to the keyguard confirmation, whose
 * result returns through onActivityResult. Every touch-down reports activity to DisplayControl,
 * and while the screen is blacked out all touches are swallowed. Overlays for Wi-Fi, update
 * installation, the update banner and dimming are stacked over the current screen.
 */
package eu.dorretix.smarthome

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.Kiosk
import eu.dorretix.smarthome.kiosk.NetworkState
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.BlockedScreen
import eu.dorretix.smarthome.ui.HomeRoot
import eu.dorretix.smarthome.ui.ImTheme
import eu.dorretix.smarthome.ui.PairingScreen
import eu.dorretix.smarthome.ui.Palettes
import eu.dorretix.smarthome.ui.PhoneLockScreen
import eu.dorretix.smarthome.ui.PhoneLoginScreen
import eu.dorretix.smarthome.ui.Screen
import eu.dorretix.smarthome.ui.ScreenShape
import eu.dorretix.smarthome.ui.SearchScreen
import eu.dorretix.smarthome.ui.TABLET_MIN_DP
import eu.dorretix.smarthome.ui.UpdateCheckDialog
import eu.dorretix.smarthome.ui.UpdateDoneBanner
import eu.dorretix.smarthome.ui.UpdateInstallingScreen
import eu.dorretix.smarthome.ui.WifiPage
import eu.dorretix.smarthome.ui.WifiScreen
import eu.dorretix.smarthome.ui.appBackground
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Identifies the one biometric attempt allowed to report back; each callback compares the
     * signal it captured with this field by identity, and the field is null when no attempt is
     * pending.
     */
    private var unlockSignal: CancellationSignal? = null

    /**
     * The viewModels delegate keeps the view model across recreate(), so state such as the current
     * screen survives a language change.
     */
    private val vm by viewModels<AppViewModel>()

    /** Steigt bei jeder Rückkehr in die App – eine Gerätesperre kann sich
     *  seitdem geändert haben (z. B. unsicher nach Löschen des Codes). */
    private val resumeTick = mutableIntStateOf(0)

    /**
     * The base context is wrapped before super receives it, and this runs before onCreate, so
     * resource lookups in this activity use the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    /** Hält die App-Sprache bei Konfigurationswechseln. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // A blank stored language means no override and leaves the default locale alone; a
        // non-blank tag such as "de" becomes the JVM default locale.
        AppLanguage.get(this).ifBlank { null }?.let { s ->
            Locale.setDefault(Locale.forLanguageTag(s))
        }
        // ScreenShape is updated before super so it already reflects the new configuration when
        // the UI reacts to the change.
        ScreenShape.update(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        AppLock.cameBack()
    }

    override fun onStop() {
        super.onStop()
        AppLock.wentBackground()
    }

    /** PIN vergessen: Android-eigenes Gerätekennwort auffordern statt eines Codes. */
    fun requestDeviceUnlock() {
        // Clears any earlier error first, so a message from a failed attempt does not stay visible
        // during a new one.
        AppLock.setUnlockError(null)
        // Android 10 and later use BiometricPrompt; older versions only have the keyguard
        // confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Alten Versuch beenden – sonst bleibt sein Callback stehen
            val old = unlockSignal
            // The new signal is stored before the old one is cancelled, so the old attempt's late
            // error callback finds a different signal in the field and returns early.
            val signal = CancellationSignal().also { unlockSignal = it }
            old?.cancel()
            val builder = BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.lock_prompt_title))
                .setSubtitle(getString(R.string.lock_prompt_sub))
            // 30+: alle Freigaben bündeln – Fingerabdruck/Gesicht UND Geräte-PIN
            // (Android zeigt sie selbst an).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 weak biometrics and the device credential can be allowed
                // together; on Android 10 only the credential flag is available.
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
            // If building or starting the prompt throws, the onFailure branch below tries the
            // keyguard path instead.
            runCatching {
                builder.build().authenticate(
                    signal,
                    mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                            // The field is cleared only if this attempt is still the current one,
                            // so a newer attempt's signal is not lost.
                            if (unlockSignal === signal) unlockSignal = null
                            AppLock.unlock()
                        }
                        override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                            // Nur der aktuelle Versuch darf sich melden – ein
                            // nachziehender Fehler nach dem Abbruch wäre falsch.
                            if (unlockSignal !== signal) return
                            unlockSignal = null
                            // abgebrochen: still bleiben, nichts als Fehler zeigen
                            if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) return
                            // Notnagel über die alte Bestätigung (PIN/Muster)
                            if (!confirmWithKeyguard()) {
                                // An error is shown only when the keyguard fallback could not even
                                // be started; a null message clears the error.
                                AppLock.setUnlockError(msg?.toString())
                            }
                        }
                    },
                )
            }.onFailure {
                // BiometricPrompt nicht nutzbar: alter Weg als Ausweich
                if (!confirmWithKeyguard()) {
                    // This fixed error text is set only when both BiometricPrompt and the keyguard
                    // confirmation are unavailable.
                    AppLock.setUnlockError(
                        getString(R.string.lock_device_failed))
                }
            }
        } else {
            // Android 8–9: klassische Bildschirmsperre
            if (!confirmWithKeyguard()) {
                AppLock.setUnlockError(
                    getString(R.string.lock_device_failed))
            }
        }
    }

    /**
     * Returns true only when the keyguard supplies a confirm intent and starting it does not
     * throw; a null intent returns false. The result later arrives in onActivityResult under
     * REQ_UNLOCK.
     */
    private fun confirmWithKeyguard(): Boolean {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent = km.createConfirmDeviceCredentialIntent(
            getString(R.string.lock_prompt_title),
            getString(R.string.lock_prompt_sub),
        ) ?: return false
        return runCatching { startActivityForResult(intent, REQ_UNLOCK) }.isSuccess
    }

    @Deprecated("Android 8–9: Rückmeldung der Displaysperre")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK unlocks; a cancelled confirmation leaves the lock in place without
        // setting an error.
        if (requestCode == REQ_UNLOCK && resultCode == RESULT_OK) {
            AppLock.unlock()
        }
    }

    override fun onResume() {
        super.onResume()
        // Raising the tick changes the remember key of the device-security check in the UI, so
        // that check runs again after every return to the app.
        resumeTick.intValue++
        // Kioskmodus beim Rückkehren in die App erneut anfordern
        if (Kiosk.isActive(this)) {
            // Failures from startLockTask are ignored, so the activity stays usable when the lock
            // task cannot be entered.
            runCatching { startLockTask() }
        }
    }

    /** Startet die Netzbeobachtung und löst den Kiosk, solange er pausiert ist. */
    private fun watchNetwork() {
        // The collector runs in lifecycleScope until the activity is destroyed. Only a paused
        // value of true leaves lock task mode; false or null do nothing here, and lock task is
        // requested again in onResume.
        NetworkState.start(this)
        lifecycleScope.launch {
            Kiosk.pausedChanged.collect { paused ->
                if (paused == true) runCatching { stopLockTask() }
            }
        }
    }

    /** Jede Berührung meldet Aktivität an die Displaysteuerung. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Schwarzer Schirm: Berührung weckt, darf aber NICHT auf Tasten
        // dahinter durchschlagen
        if (DisplayControl.blackout.value) {
            // During blackout a touch-down only wakes the display. Returning true for every event
            // consumes the whole gesture, so no view underneath receives it.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                DisplayControl.userActive(this)
            }
            return true
        }
        // Outside blackout every touch-down counts as activity before the event is dispatched
        // normally.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            DisplayControl.userActive(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun hideSystemBars() {
        // The controller is created on each call because it is only a wrapper around the current
        // window.
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Transient: Wischen holt sie kurz hervor
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Bars can reappear while another window has focus, so they are hidden again each time the
     * activity regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Kioskmodus (bewusst ohne Systemleisten)
        if (hasFocus) hideSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContent so the first composition already sees the current screen
        // shape.
        ScreenShape.update(applicationContext.resources.configuration)

        // Tablets: Querformat
        if (resources.configuration.smallestScreenWidthDp >= TABLET_MIN_DP) {
            // Only devices whose smallest width is at least TABLET_MIN_DP get landscape; phones
            // keep the default orientation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Display bleibt an
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Die Systemleisten steuern wir selbst
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Bars are hidden once at creation as well, because focus may arrive later.
        hideSystemBars()

        // The kiosk is applied before the network watch starts, so a pause reported by the watch
        // can end the lock task that was just entered.
        Kiosk.apply(this)
        watchNetwork()

        setContent {
            val theme by vm.theme.collectAsState()
            val uiScale by vm.uiScale.collectAsState()

            // Theme and UI scale are collected as state, so changing either recomposes the whole
            // tree with the new palette or scale.
            ImTheme(palette = Palettes.byId(theme), scale = uiScale) {
                val ctx = LocalContext.current
                // Zurück-Taste zehnmal rasch: manueller Update-Check
                val backPresses = remember { mutableIntStateOf(0) }
                val lastBackPress = remember { mutableLongStateOf(0L) }
                BackHandler {
                    val now = System.currentTimeMillis()
                    // A press less than 2000 ms after the previous one increments the count, and a
                    // longer gap restarts it at 1. Ten presses each under 2 s apart reach 10,
                    // reset the count and trigger the check. Because the handler always consumes
                    // back, back never closes the activity.
                    backPresses.intValue = if (now - lastBackPress.longValue < 2000) backPresses.intValue + 1 else 1
                    lastBackPress.longValue = now
                    if (backPresses.intValue >= 10) {
                        backPresses.intValue = 0
                        vm.manualUpdateCheck()
                    }
                }
                // The just-updated value is taken once and remembered, so it is not read again on
                // recomposition; a recreate() reads it afresh.
                val justUpdated = remember {
                    mutableStateOf(Updater.takeJustUpdated(this@MainActivity))
                }
                val updateCheck by vm.updateCheck.collectAsState()
                val installing by Updater.installing.collectAsState()
                // Update-Prüfung nur zeigen, solange keine Installation läuft
                if (installing == null && updateCheck != null) {
                    UpdateCheckDialog(
                        updateCheck!!, onDismiss = { vm.closeUpdateCheck() },
                    )
                }
                val screen by vm.screen.collectAsState()
                val found by vm.found.collectAsState()
                val busy by vm.busy.collectAsState()
                val message by vm.message.collectAsState()

                // These texts are resolved in composition so they follow the current language, and
                // they are handed to the view model, which reports failures in them.
                val blockedText = stringResource(R.string.pairing_blocked)
                val notGateway = stringResource(R.string.not_a_gateway)
                val connError = stringResource(R.string.error_connection)

                // Meldungen: Toast
                LaunchedEffect(message) {
                    message?.let {
                        // The "__blocked__" marker is replaced by the localized blocked text; any
                        // other message is shown as it stands.
                        Toast.makeText(
                            ctx, if (it == "__blocked__") blockedText else it,
                            Toast.LENGTH_LONG,
                        ).show()
                        // Resetting to null lets the same text be shown again later; the effect
                        // then runs again with null and does nothing.
                        vm.showMessage(null)
                    }
                }

                // Gateway-Hinweis beim Start übernehmen
                LaunchedEffect(Unit) {
                    // With Unit as key this runs once per composition of the content, so it runs
                    // again after recreate().
                    vm.useGatewayHint(notGateway, connError)
                }

                // Sprache verändert: App neu aufbauen (übernimmt alle Texte)
                val langChanged by vm.languageChanged.collectAsState()
                // languageApplied comes before recreate() so the recreated activity starts with
                // the flag false and does not recreate itself again.
                LaunchedEffect(langChanged) {
                    if (langChanged) {
                        vm.languageApplied()
                        recreate()
                    }
                }

                Box(
                    Modifier.fillMaxSize().appBackground(),
                ) {
                    // Schwarzer Schirm: absolutes Schwarz ohne jede Darstellung
                    if (DisplayControl.blackout.collectAsState().value) {
                        Box(
                            Modifier.fillMaxSize()
                                .background(Color.Black))
                    } else {
                    // Hintergrundbild nur außerhalb des aktiven Heims malen
                    val isHome = screen is Screen.Home && vm.blocked.collectAsState().value == null
                    if (!isHome) {
                        Image(
                            painter = painterResource(R.drawable.web_background),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    val locked by AppLock.locked.collectAsState()
                    // Sperrwerte neu lesen, wenn die App zurückkehrt bzw. die PIN sich ändert
                    val lockVersion by AppLock.pinVersion.collectAsState()
                    // Device security is read again only when resumeTick changes, meaning on each
                    // resume, not on every recomposition.
                    val secure = remember(resumeTick.intValue) {
                        AppLock.deviceSecure(this@MainActivity)
                    }
                    val hasPin = remember(lockVersion) {
                        AppLock.hasPin(this@MainActivity)
                    }
                    // Phone: the lock (or the PIN setup) stands in for every screen while locked
                    if (BuildConfig.PHONE && locked) PhoneLockScreen(secure, ::requestDeviceUnlock)
                    else when (val s = screen) {
                        // Choosing a host starts a connection, and the localized error texts are
                        // passed along for its failure messages.
                        Screen.Search -> SearchScreen(found, busy) { host -> vm.connect(host, notGateway, connError) }
                        is Screen.Pairing -> PairingScreen(
                            code = s.code, expiresAt = s.expiresAt, expired = s.expired,
                            onRequestNewCode = { vm.requestPairing(s.baseUrl, connError) },
                            onBack = { vm.startSearch() },
                        )
                        is Screen.PhoneLogin -> PhoneLoginScreen(
                            s, busy, vm::phoneRequestCode, vm::phoneConfirm,
                            vm::phoneChangeEmail, vm::startSearch,
                        )
                        // A non-null block replaces the home UI with the blocked page until the
                        // block is cleared.
                        Screen.Home -> {
                            // Gesperrt: Sperrseite statt Heim
                            val blocked by vm.blocked.collectAsState()
                            if (blocked != null) {
                                BlockedScreen()
                            } else {
                                HomeRoot(vm)
                            }
                        }
                    }
                    // The Wi-Fi page lies over the current screen; closing it restarts the search
                    // only when the search screen is current.
                    if (WifiPage.visible) WifiScreen {
                        WifiPage.close()
                        if (screen is Screen.Search) vm.startSearch()
                    }
                    // The installing screen is drawn over the current screen whenever an
                    // installation is in progress.
                    installing?.let { UpdateInstallingScreen(it) }
                    // Dismissing the banner sets the remembered value to null, so it does not
                    // return until recreate() reads the update state again.
                    justUpdated.value?.let { UpdateDoneBanner(it) { justUpdated.value = null } }
                    // Abblendung über dem App-Bild
                    val dim by DisplayControl.dimShade.collectAsState()
                    // Drawn last in the box so it shades everything painted before it; a dim of 0
                    // adds nothing.
                    if (dim > 0f) Box(
                        Modifier.fillMaxSize()
                            .background(Color.Black.copy(alpha = dim)))
                    } // Ende blackout-else
                }
            }
        }
    }

    /**
     * Request code shared by confirmWithKeyguard and onActivityResult to recognize the keyguard
     * confirmation result.
     */
    companion object { private const val REQ_UNLOCK = 4711 }
}
