package eu.dorretix.smarthome.ui

import android.app.Application
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.AppNotification
import eu.dorretix.smarthome.data.Camera
import eu.dorretix.smarthome.data.Discovery
import eu.dorretix.smarthome.data.FoundGateway
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.data.MediaAlbum
import eu.dorretix.smarthome.data.MqttConfig
import eu.dorretix.smarthome.data.Scene
import eu.dorretix.smarthome.data.Store
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.data.objects
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.Kiosk
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's hub: finding and pairing the gateway, then the home state, refreshed every few
 * seconds while the home shows. The work of each action runs in the AppViewModel* classes.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = Store(app)
    internal val discovery = Discovery(app)

    internal val _screen = MutableStateFlow<Screen>(if (store.baseUrl != null && store.token != null) Screen.Home else Screen.Search)
    val screen: StateFlow<Screen> = _screen.asStateFlow()
    internal val _found = MutableStateFlow<List<FoundGateway>>(emptyList())
    val found: StateFlow<List<FoundGateway>> = _found.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    internal val _home = MutableStateFlow<HomeState?>(null)
    val home: StateFlow<HomeState?> = _home.asStateFlow()
    internal val _photos = MutableStateFlow<List<File>>(emptyList())
    val photos: StateFlow<List<File>> = _photos.asStateFlow()
    internal var syncedMedia: MediaAlbum? = null
    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()
    internal val _alarmFeedback = MutableStateFlow(AlarmFeedback())
    val alarmFeedback: StateFlow<AlarmFeedback> = _alarmFeedback.asStateFlow()
    /** The gateway's reason while it blocks this device, else null. */
    private val _blocked = MutableStateFlow<String?>(null)
    val blocked: StateFlow<String?> = _blocked.asStateFlow()

    private val _theme = MutableStateFlow("")
    val theme: StateFlow<String> = _theme.asStateFlow()
    private val _uiScale = MutableStateFlow(100)
    val uiScale: StateFlow<Int> = _uiScale.asStateFlow()
    private val _languageChanged = MutableStateFlow(false)
    val languageChanged: StateFlow<Boolean> = _languageChanged.asStateFlow()
    private val _updateCheck = MutableStateFlow<Updater.Outcome?>(null)
    val updateCheck: StateFlow<Updater.Outcome?> = _updateCheck.asStateFlow()

    /** A gateway found while the paired one does not answer. */
    data class RescueGateway(val name: String, val baseUrl: String)
    /** Non-null while the paired gateway is lost: the gateways found so far. */
    internal val _rescue = MutableStateFlow<List<RescueGateway>?>(null)
    val rescue: StateFlow<List<RescueGateway>?> = _rescue.asStateFlow()

    private var searchJob: Job? = null
    private var pairJob: Job? = null
    private var homeJob: Job? = null
    private var rescueJob: Job? = null
    private var photoJob: Job? = null
    private var mqttJob: Job? = null
    private var mqttFor: Pair<String, MqttConfig>? = null

    init {
        if (_screen.value == Screen.Home) enterHome() else startSearch()
    }

    internal fun api(): Api = Api(store.baseUrl.orEmpty(), store.token)

    fun showMessage(msg: String?) { _message.value = msg }

    fun languageApplied() { _languageChanged.value = false }

    // ---- finding and pairing the gateway ----

    /** mDNS first; the /24 scan only when nothing came within 3 s. */
    fun startSearch() {
        pairJob?.cancel(); homeJob?.cancel(); rescueJob?.cancel(); searchJob?.cancel()
        _rescue.value = null
        _screen.value = Screen.Search
        _found.value = emptyList()
        searchJob = viewModelScope.launch {
            launch { collectGateways() }
            delay(3000)
            if (_found.value.isEmpty()) discovery.scanSubnet().collect(SearchFoundCollector(this@AppViewModel))
        }
    }

    /** The provisioning hint is tried while the app is not paired. */
    fun useGatewayHint(notGateway: String, connError: String) {
        val hint = store.gatewayHint ?: return
        if (_screen.value == Screen.Search) connect(hint, notGateway, connError)
    }

    fun connect(host: String, notGateway: String, connError: String) {
        val base = gatewayUrl(host)
        viewModelScope.launch {
            _busy.value = true
            val ok = Api.isGateway(base)
            _busy.value = false
            when {
                !ok -> _message.value = notGateway
                BuildConfig.PHONE -> { searchJob?.cancel(); _screen.value = Screen.PhoneLogin(base) }
                else -> requestPairing(base, connError)
            }
        }
    }

    /** Asks for a pairing code, then polls until the gateway confirms it or the code expires. */
    fun requestPairing(baseUrl: String, connError: String) {
        pairJob?.cancel()
        pairJob = viewModelScope.launch {
            val gw = Api(baseUrl)
            val uid = JSONObject().put("uid", store.deviceUid)
            _busy.value = true
            val r = try { gw.post("koppeln", JSONObject(uid.toString()).put("name", Build.MODEL).put("model", Build.MODEL)) } catch (_: IOException) { null }
            _busy.value = false
            if (r?.error == "blocked") { _message.value = "__blocked__"; return@launch }
            if (r == null || !r.ok) { _message.value = connError; return@launch }
            searchJob?.cancel()
            val s = Screen.Pairing(baseUrl, r.json.optString("code"), r.json.optLong("expires_at"))
            _screen.value = s
            while (isActive) {
                delay(2000)
                if (System.currentTimeMillis() >= s.expiresAt) { _screen.value = s.copy(expired = true); break }
                val st = try { gw.post("koppeln/status", JSONObject(uid.toString()).put("code", s.code)) } catch (_: IOException) { continue }
                when {
                    st.ok -> { store.save(baseUrl, st.json.optString("token")); enterHome(); break }
                    st.error == "expired" -> { _screen.value = s.copy(expired = true); break }
                    st.error == "blocked" -> { _message.value = "__blocked__"; startSearch(); break }
                }
            }
        }
    }

    fun phoneRequestCode(email: String) {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        viewModelScope.launch {
            _busy.value = true
            val r = phoneCall(s.baseUrl, "telefon/code", JSONObject().put("email", email))
            _busy.value = false
            _screen.value = when {
                r.optBoolean("ok") -> s.copy(email = email, request = r.optInt("request"), secret = r.optString("secret"),
                    expiresAt = r.optLong("expires_at"), error = null)
                else -> s.copy(email = email, error = r.optString("error"))
            }
        }
    }

    fun phoneConfirm(code: String) {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        viewModelScope.launch {
            _busy.value = true
            val r = phoneCall(s.baseUrl, "telefon/anmelden", JSONObject().put("request", s.request).put("secret", s.secret).put("code", code))
            _busy.value = false
            if (r.optBoolean("ok")) { store.save(s.baseUrl, r.optString("token")); enterHome() }
            else _screen.value = s.copy(error = r.optString("error"))
        }
    }

    fun phoneChangeEmail() {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        _screen.value = Screen.PhoneLogin(s.baseUrl, s.email)
    }

    /** A refusal keeps the gateway's error; no phone login (404) is "old_gateway", no answer "slow". */
    private suspend fun phoneCall(base: String, path: String, body: JSONObject): JSONObject {
        val r = try { Api(base).post(path, body.put("uid", store.deviceUid)) } catch (_: IOException) { return JSONObject().put("error", "slow") }
        return if (r.status == 404) JSONObject().put("error", "old_gateway") else r.json
    }

    fun setPhoneStart(order: List<Pair<String, Boolean>>) { store.phoneStart = order }

    // ---- the home ----

    private fun enterHome() {
        searchJob?.cancel()
        _screen.value = Screen.Home
        homeJob?.cancel()
        homeJob = viewModelScope.launch {
            launch { displayTicker(getApplication()) }
            while (isActive) { refresh(); delay(5000) }
        }
    }

    /** Fetches zustand now and hands its parts to the pieces that read them. */
    suspend fun refresh() {
        val r = try { api().get("zustand") } catch (_: IOException) { null }
        when {
            r == null -> startRescue()
            r.status == 401 -> { store.forgetToken(); startSearch() }
            r.status == 403 -> _blocked.value = r.json.optString("reason", r.error)
            r.status in 200..299 -> {
                rescueJob?.cancel(); rescueJob = null; _rescue.value = null
                _blocked.value = null
                val h = HomeState.parse(r.json)
                _home.value = h
                handOn(h)
                AppViewModelRefresh(this, r).run()
            }
        }
    }

    private fun handOn(h: HomeState) {
        val ctx = getApplication<Application>()
        val s = h.settings
        _theme.value = s.theme
        _uiScale.value = s.uiScale
        if (AppLanguage.set(ctx, s.language)) _languageChanged.value = true
        CustomIconLoader.configure(store.baseUrl, store.token)
        Speech.language = s.language.ifBlank { null }
        Speech.voices = h.voices
        WasteConfig.remindHour = h.wasteRemindHour
        AlarmTestRun.take(h.alarmTest)
        if (AppLock.applyReset(ctx, s.pinReset)) _message.value = ctx.getString(R.string.lock_reset_done)
        DisplayControl.settings = s
        s.kioskPaused?.takeIf { it != Kiosk.isPaused(ctx) }?.let { Kiosk.setPaused(ctx, it); Kiosk.apply(ctx) }
        if (h.media != syncedMedia && photoJob?.isActive != true) photoJob = viewModelScope.launch {
            syncPhotos(h.media, File(ctx.filesDir, "photos").apply { mkdirs() })
        }
        val host = runCatching { URL(store.baseUrl).host }.getOrNull()
        val mqtt = h.mqtt?.let { host.orEmpty() to it }
        if (mqtt != mqttFor) {
            mqttJob?.cancel()
            mqttFor = mqtt
            mqttJob = mqtt?.let { (hst, cfg) -> viewModelScope.launch(Dispatchers.IO) { runDisplayListener(hst, cfg, ctx) } }
        }
    }

    /** The paired gateway does not answer: list the gateways found until one is chosen. */
    private fun startRescue() {
        if (rescueJob != null) return
        _rescue.value = emptyList()
        rescueJob = viewModelScope.launch { runRescueLoop(this@AppViewModel, LinkedHashMap()) }
    }

    /** Re-points the store to the chosen gateway, keeping the token. */
    fun chooseRescue(gw: RescueGateway) {
        store.save(gw.baseUrl, store.token)
        viewModelScope.launch { refresh() }
    }

    fun command(id: Int, cmd: String, value: String? = null, fail: String) {
        viewModelScope.launch { AppViewModelCommand(id, cmd, value, this@AppViewModel, fail).run() }
    }

    fun runScene(scene: Scene, started: String, fail: String) {
        viewModelScope.launch {
            val r = try { api().post("szene", JSONObject().put("scene", scene.id)) } catch (_: IOException) { null }
            _message.value = if (r?.ok == true) started else fail
            delay(600)
            refresh()
        }
    }

    internal fun alarm(action: String, force: Boolean, pin: String?, strings: AlarmStrings) {
        viewModelScope.launch {
            AppViewModelAlarm(action, force, pin, this@AppViewModel, strings.fail, strings.wrong, strings.locked).run()
        }
    }

    fun clearAlarmFeedback() { _alarmFeedback.value = AlarmFeedback() }

    fun saveHomeEntities(ids: List<Int>, fail: String) {
        viewModelScope.launch { AppViewModelSaveHomeEntities(ids, this@AppViewModel, fail).run() }
    }

    fun closeLeakAlarm(ids: List<Int>) {
        viewModelScope.launch { AppViewModelCloseLeakAlarm(ids, this@AppViewModel).run() }
    }

    suspend fun cameraSnapshot(cam: Camera): ImageBitmap? {
        val bytes = api().bytes("kamera/${cam.id}/bild") ?: return null
        return withContext(Dispatchers.Default) { AppViewModelCameraSnapshot(bytes).run() }
    }

    suspend fun loadNotifications() {
        val r = try { api().get("benachrichtigungen") } catch (_: IOException) { return }
        if (!r.ok) return
        _notifications.value = r.json.optJSONArray("items").objects().map {
            AppNotification(it.optInt("id"), it.optString("level"), it.optString("title"), it.optString("body"), it.optBoolean("read"), it.optLong("at"))
        }
    }

    fun updateNotifications(id: Int? = null, level: String? = null, readAll: Boolean = false, delete: Int? = null) {
        viewModelScope.launch { postNotificationUpdate(delete, id, level, readAll) }
    }

    // ---- app updates ----

    fun manualUpdateCheck() {
        _updateCheck.value = Updater.Outcome.CHECKING
        viewModelScope.launch { _updateCheck.value = Updater.manualCheck(getApplication(), store.baseUrl.orEmpty(), api()) }
    }

    fun closeUpdateCheck() { _updateCheck.value = null }

    companion object {
        /** "host", "host:port" or a URL → the gateway's base URL without a trailing slash. */
        internal fun gatewayUrl(input: String): String {
            val s = input.trim().trimEnd('/')
            return if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
        }
    }
}
