package eu.dorretix.smarthome

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import eu.dorretix.smarthome.kiosk.Kiosk
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.HomeRoot
import eu.dorretix.smarthome.ui.ImTheme
import eu.dorretix.smarthome.ui.Palettes
import eu.dorretix.smarthome.ui.PairingScreen
import eu.dorretix.smarthome.ui.PhoneLoginScreen
import eu.dorretix.smarthome.ui.Screen
import eu.dorretix.smarthome.ui.SearchScreen
import eu.dorretix.smarthome.ui.TABLET_MIN_DP
import eu.dorretix.smarthome.ui.appBackground
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * This holds the signal of the current prompt attempt, or null when none is pending.
     */
    private var unlockSignal: CancellationSignal? = null

    private val vm by viewModels<AppViewModel>()

    /** Steigt bei jeder Rückkehr in die App – eine Gerätesperre kann sich
     *  seitdem geändert haben (z. B. unsicher nach Löschen des Codes). */
    private val resumeTick = androidx.compose.runtime.mutableIntStateOf(0)

    override fun attachBaseContext(newBase: Context) {
        // The language is applied to the base context, so every resource lookup in this activity
        // uses it.
        super.attachBaseContext(eu.dorretix.smarthome.data.AppLanguage.wrap(newBase))
    }

    /** Hält die App-Sprache bei Konfigurationswechseln. */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        // With a blank stored language, the default locale stays as it is.
        eu.dorretix.smarthome.data.AppLanguage.get(this).ifBlank { null }?.let { s ->
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag(s))
        }
        // ScreenShape is refreshed on every configuration change, in addition to the call in
        // onCreate.
        eu.dorretix.smarthome.ui.ScreenShape.update(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        eu.dorretix.smarthome.data.AppLock.cameBack()
    }

    override fun onStop() {
        super.onStop()
        eu.dorretix.smarthome.data.AppLock.wentBackground()
    }

    /** PIN vergessen: Android-eigenes Gerätekennwort auffordern statt eines Codes. */
    fun requestDeviceUnlock() {
        eu.dorretix.smarthome.data.AppLock.setUnlockError(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Alten Versuch beenden – sonst bleibt sein Callback stehen
            val old = unlockSignal
            // The new signal is stored before the old one is cancelled. A late error from the
            // cancelled attempt then sees a different current signal and returns without showing
            // anything.
            val signal = CancellationSignal().also { unlockSignal = it }
            old?.cancel()
            val builder = android.hardware.biometrics.BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.lock_prompt_title))
                .setSubtitle(getString(R.string.lock_prompt_sub))
            // 30+: alle Freigaben bündeln – Fingerabdruck/Gesicht UND Geräte-PIN
            // (Android zeigt sie selbst an).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
            // If building or starting the prompt throws, no callback runs, so the failure is
            // handled here instead.
            runCatching {
                builder.build().authenticate(
                    signal,
                    mainExecutor,
                    object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: android.hardware.biometrics.BiometricPrompt.AuthenticationResult?) {
                            // Clear the field only if this attempt is still the current one. A
                            // newer attempt's signal must stay in place.
                            if (unlockSignal === signal) unlockSignal = null
                            eu.dorretix.smarthome.data.AppLock.unlock()
                        }
                        override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                            // Nur der aktuelle Versuch darf sich melden – ein
                            // nachziehender Fehler nach dem Abbruch wäre falsch.
                            if (unlockSignal !== signal) return
                            // Clear the field before any fallback, so a second error for the same
                            // attempt is ignored.
                            unlockSignal = null
                            // abgebrochen: still bleiben, nichts als Fehler zeigen
                            if (code == android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) return
                            // Notnagel über die alte Bestätigung (PIN/Muster)
                            if (!confirmWithKeyguard()) {
                                // The system's message is shown only when the keyguard fallback
                                // could not even be started.
                                eu.dorretix.smarthome.data.AppLock.setUnlockError(msg?.toString())
                            }
                        }
                    },
                )
            }.onFailure {
                // BiometricPrompt nicht nutzbar: alter Weg als Ausweich
                if (!confirmWithKeyguard()) {
                    eu.dorretix.smarthome.data.AppLock.setUnlockError(
                        getString(R.string.lock_device_failed))
                }
            }
        } else {
            // Android 8–9: klassische Bildschirmsperre
            if (!confirmWithKeyguard()) {
                eu.dorretix.smarthome.data.AppLock.setUnlockError(
                    getString(R.string.lock_device_failed))
            }
        }
    }

    private fun confirmWithKeyguard(): Boolean {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
        // This returns null when the device has no secure lock set, and the method then reports
        // false.
        val intent = km.createConfirmDeviceCredentialIntent(
            getString(R.string.lock_prompt_title),
            getString(R.string.lock_prompt_sub),
        ) ?: return false
        // True only means the confirmation screen was launched. The unlock itself happens in
        // onActivityResult.
        return runCatching { startActivityForResult(intent, REQ_UNLOCK) }.isSuccess
    }

    @Deprecated("Android 8–9: Rückmeldung der Displaysperre")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK unlocks. Cancelling the keyguard screen leaves the app locked and shows
        // no error.
        if (requestCode == REQ_UNLOCK && resultCode == RESULT_OK) {
            eu.dorretix.smarthome.data.AppLock.unlock()
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumping this value invalidates the remember block keyed on it in the composition.
        resumeTick.intValue++
        // Kioskmodus beim Rückkehren in die App erneut anfordern
        if (Kiosk.isActive(this)) {
            // A failure to enter lock task mode is ignored, and the next resume tries again.
            runCatching { startLockTask() }
        }
    }

    /** Startet die Netzbeobachtung und löst den Kiosk, solange er pausiert ist. */
    private fun watchNetwork() {
        eu.dorretix.smarthome.kiosk.NetworkState.start(this)
        lifecycleScope.launch {
            // Only paused == true acts here. Leaving the pause does not restart lock task mode;
            // onResume does that.
            Kiosk.pausedChanged.collect { paused ->
                if (paused == true) runCatching { stopLockTask() }
            }
        }
    }

    /** Jede Berührung meldet Aktivität an die Displaysteuerung. */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        // Schwarzer Schirm: Berührung weckt, darf aber NICHT auf Tasten
        // dahinter durchschlagen
        if (eu.dorretix.smarthome.kiosk.DisplayControl.blackout.value) {
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                eu.dorretix.smarthome.kiosk.DisplayControl.userActive(this)
            }
            // During blackout every touch event is consumed. Only ACTION_DOWN wakes the display,
            // so one gesture wakes it once and never reaches the controls underneath.
            return true
        }
        if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
            eu.dorretix.smarthome.kiosk.DisplayControl.userActive(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun hideSystemBars() {
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        // Transient: Wischen holt sie kurz hervor
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Kioskmodus (bewusst ohne Systemleisten)
        if (hasFocus) hideSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eu.dorretix.smarthome.ui.ScreenShape.update(applicationContext.resources.configuration)

        // Tablets: Querformat
        if (resources.configuration.smallestScreenWidthDp >= TABLET_MIN_DP) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Display bleibt an
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Die Systemleisten steuern wir selbst
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()

        Kiosk.apply(this)
        watchNetwork()

        setContent {
            val theme by vm.theme.collectAsState()
            val uiScale by vm.uiScale.collectAsState()

            ImTheme(palette = Palettes.byId(theme), scale = uiScale) {
                val ctx = LocalContext.current
                // Zurück-Taste zehnmal rasch: manueller Update-Check
                val backPresses = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
                val lastBackPress = androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(0L) }
                androidx.activity.compose.BackHandler {
                    val now = System.currentTimeMillis()
                    // Each press within 2000 ms of the previous one adds to the count. A longer
                    // gap restarts the count at 1. For example, ten presses about one second apart
                    // trigger the check on the tenth press.
                    backPresses.intValue = if (now - lastBackPress.longValue < 2000) backPresses.intValue + 1 else 1
                    lastBackPress.longValue = now
                    if (backPresses.intValue >= 10) {
                        // The count is reset so the eleventh press does not trigger the check
                        // again.
                        backPresses.intValue = 0
                        vm.manualUpdateCheck()
                    }
                }
                val justUpdated = androidx.compose.runtime.remember {
                    // takeJustUpdated is read once per composition lifetime. Dismissing the banner
                    // sets the state to null.
                    androidx.compose.runtime.mutableStateOf(eu.dorretix.smarthome.data.Updater.takeJustUpdated(this@MainActivity))
                }
                val updateCheck by vm.updateCheck.collectAsState()
                val installing by eu.dorretix.smarthome.data.Updater.installing.collectAsState()
                // Update-Prüfung nur zeigen, solange keine Installation läuft
                if (installing == null && updateCheck != null) {
                    eu.dorretix.smarthome.ui.UpdateCheckDialog(
                        updateCheck!!, onDismiss = { vm.closeUpdateCheck() },
                    )
                }
                val screen by vm.screen.collectAsState()
                val found by vm.found.collectAsState()
                val busy by vm.busy.collectAsState()
                val message by vm.message.collectAsState()

                val blockedText = stringResource(R.string.pairing_blocked)
                val notGateway = stringResource(R.string.not_a_gateway)
                val connError = stringResource(R.string.error_connection)

                // Meldungen: Toast
                LaunchedEffect(message) {
                    message?.let {
                        // "__blocked__" is a marker that is replaced by the localized
                        // pairing-blocked text. Any other message is shown as it is.
                        android.widget.Toast.makeText(
                            ctx, if (it == "__blocked__") blockedText else it,
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                        // Resetting to null lets the same text posted again change the effect key
                        // and show again.
                        vm.showMessage(null)
                    }
                }

                // Gateway-Hinweis beim Start übernehmen
                LaunchedEffect(Unit) {
                    vm.useGatewayHint(notGateway, connError)
                }

                // Sprache verändert: App neu aufbauen (übernimmt alle Texte)
                val langChanged by vm.languageChanged.collectAsState()
                LaunchedEffect(langChanged) {
                    if (langChanged) {
                        // The flag is cleared before recreate. The view model outlives the
                        // recreation, so a flag still set would trigger another recreate.
                        vm.languageApplied()
                        recreate()
                    }
                }

                androidx.compose.foundation.layout.Box(
                    Modifier.fillMaxSize().appBackground(),
                ) {
                    // Schwarzer Schirm: absolutes Schwarz ohne jede Darstellung
                    if (eu.dorretix.smarthome.kiosk.DisplayControl.blackout.collectAsState().value) {
                        androidx.compose.foundation.layout.Box(
                            Modifier.fillMaxSize()
                                .background(androidx.compose.ui.graphics.Color.Black))
                    } else {
                    // Hintergrundbild nur außerhalb des aktiven Heims malen
                    val isHome = screen is Screen.Home && vm.blocked.collectAsState().value == null
                    if (!isHome) {
                        androidx.compose.foundation.Image(
                            painter = androidx.compose.ui.res.painterResource(R.drawable.web_background),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                        )
                    }
                    val locked by eu.dorretix.smarthome.data.AppLock.locked.collectAsState()
                    // Sperrwerte neu lesen, wenn die App zurückkehrt bzw. die PIN sich ändert
                    val lockVersion by eu.dorretix.smarthome.data.AppLock.pinVersion.collectAsState()
                    // This is keyed on resumeTick, so deviceSecure is read again after every
                    // onResume.
                    val secure = androidx.compose.runtime.remember(resumeTick.intValue) {
                        eu.dorretix.smarthome.data.AppLock.deviceSecure(this@MainActivity)
                    }
                    // This is re-read only when pinVersion changes.
                    val hasPin = androidx.compose.runtime.remember(lockVersion) {
                        eu.dorretix.smarthome.data.AppLock.hasPin(this@MainActivity)
                    }
                    // Phone: the lock (or the PIN setup) stands in for every screen while locked
                    if (BuildConfig.PHONE && locked) eu.dorretix.smarthome.ui.PhoneLockScreen(secure, ::requestDeviceUnlock)
                    else when (val s = screen) {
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
                        Screen.Home -> {
                            // Gesperrt: Sperrseite statt Heim
                            val blocked by vm.blocked.collectAsState()
                            if (blocked != null) {
                                eu.dorretix.smarthome.ui.BlockedScreen()
                            } else {
                                HomeRoot(vm)
                            }
                        }
                    }
                    if (eu.dorretix.smarthome.ui.WifiPage.visible) eu.dorretix.smarthome.ui.WifiScreen {
                        eu.dorretix.smarthome.ui.WifiPage.close()
                        // Closing the Wi-Fi page restarts the search only when the search screen
                        // is showing.
                        if (screen is Screen.Search) vm.startSearch()
                    }
                    installing?.let { eu.dorretix.smarthome.ui.UpdateInstallingScreen(it) }
                    justUpdated.value?.let { eu.dorretix.smarthome.ui.UpdateDoneBanner(it) { justUpdated.value = null } }
                    // Abblendung über dem App-Bild
                    val dim by eu.dorretix.smarthome.kiosk.DisplayControl.dimShade.collectAsState()
                    // A dim of 0 draws no overlay at all. Values up to 1 darken the screen up to
                    // fully black.
                    if (dim > 0f) androidx.compose.foundation.layout.Box(
                        Modifier.fillMaxSize()
                            .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = dim)))
                    } // Ende blackout-else
                }
            }
        }
    }

    /**
     * This request code ties the keyguard result in onActivityResult to confirmWithKeyguard.
     */
    companion object { private const val REQ_UNLOCK = 4711 }
}
