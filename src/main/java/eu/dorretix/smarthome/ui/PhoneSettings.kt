package eu.dorretix.smarthome.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewModelScope
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AppLock
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The start page's sections under the clock (which always shows first), in their default order. */
internal val PHONE_START_KEYS = listOf("weather", "alarm", "waste", "scenes", "devices")

/** The saved order first (unknown keys dropped), then keys it doesn't know yet, switched on. */
internal fun phoneStartOrder(saved: List<Pair<String, Boolean>>, keys: List<String>): List<Pair<String, Boolean>> {
    val kept = saved.filter { it.first in keys }.distinctBy { it.first }
    return kept + (keys - kept.map { it.first }.toSet()).map { it to true }
}

/** Store.phoneStart as state, read again whenever vm.setPhoneStart writes it. */
@Composable
internal fun rememberPhoneStart(vm: AppViewModel): State<List<Pair<String, Boolean>>> {
    val ctx = LocalContext.current
    val saved = remember { mutableStateOf(vm.store.phoneStart) }
    DisposableEffect(vm) {
        // Store's preferences file; the effect holds the listener (prefs keep listeners weakly)
        val prefs = ctx.getSharedPreferences("im_store", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k == "phone_start") saved.value = vm.store.phoneStart }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return saved
}

/** Unpairs this device on the gateway, then forgets the token and the app PIN and searches anew. */
fun AppViewModel.unpair(fail: String) {
    viewModelScope.launch {
        val r = try { api().post("entkoppeln", JSONObject().put("uid", store.deviceUid)) } catch (_: IOException) { null }
        if (r?.ok != true) { _message.value = fail; return@launch }
        store.forgetToken()
        AppLock.forget(getApplication())
        startSearch()
    }
}

/** Phone: the menu button of the bar; account, settings and exit. */
@Composable
fun PhoneMenu(vm: AppViewModel) {
    val activity = LocalContext.current as? Activity
    val menu = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<PhonePage?>(null) }
    val exitAsk = remember { mutableStateOf(false) }
    Box(Modifier.size(48.dp).clip(CircleShape).clickable { menu.value = true }, contentAlignment = Alignment.Center) {
        ImIcon("sliders", ImColors.goldLight, 26.dp)
    }
    if (menu.value) Dialog({ menu.value = false }) {
        Panel(fillColor = ImColors.panel, padding = 8.dp) {
            Column {
                MenuEntry(R.string.menu_account) { menu.value = false; page.value = PhonePage.ACCOUNT }
                MenuEntry(R.string.menu_settings) { menu.value = false; page.value = PhonePage.SETTINGS }
                MenuEntry(R.string.menu_exit) { menu.value = false; exitAsk.value = true }
            }
        }
    }
    page.value?.let { p ->
        Dialog({ page.value = null }, DialogProperties(usePlatformDefaultWidth = false)) { PhonePageContent(vm, p) { page.value = null } }
    }
    if (exitAsk.value) AlertDialog(
        onDismissRequest = { exitAsk.value = false },
        confirmButton = { TextButton({ AppLock.lock(); activity?.finishAndRemoveTask() }) { Text(stringResource(R.string.exit_confirm), color = ImColors.gold) } },
        dismissButton = { TextButton({ exitAsk.value = false }) { Text(stringResource(R.string.cancel), color = ImColors.muted) } },
        title = { Text(stringResource(R.string.exit_title)) },
        text = { Text(stringResource(R.string.exit_text)) },
    )
}

@Composable
private fun MenuEntry(label: Int, onClick: () -> Unit) =
    Text(stringResource(label), Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp), color = ImColors.text, fontSize = 17.sp)

@Composable
private fun PhonePageContent(vm: AppViewModel, page: PhonePage, onClose: () -> Unit) {
    // true: remove the PIN, false: set or change it
    val pinFlow = remember { mutableStateOf<Boolean?>(null) }
    val saved = stringResource(R.string.lock_saved)
    val removed = stringResource(R.string.lock_removed)
    Box(Modifier.fillMaxSize().appBackground()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
                    ImIcon("back", ImColors.goldLight, 24.dp)
                }
                Text(stringResource(if (page == PhonePage.ACCOUNT) R.string.menu_account else R.string.menu_settings),
                    color = ImColors.goldLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            when (page) {
                PhonePage.ACCOUNT -> AccountPage(vm)
                PhonePage.SETTINGS -> SettingsPage(vm, pinFlow)
            }
        }
        pinFlow.value?.let { remove ->
            PinChangeFlow(remove) { done ->
                pinFlow.value = null
                if (done) vm._message.value = if (remove) removed else saved
            }
        }
    }
}

@Composable
private fun Title(text: Int) = Text(stringResource(text), color = ImColors.goldLight, fontSize = 17.sp, fontWeight = FontWeight.Bold)

@Composable
private fun InfoRow(label: Int, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(stringResource(label), Modifier.weight(1f), color = ImColors.muted, fontSize = 15.sp)
    Text(value, color = ImColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AccountPage(vm: AppViewModel) {
    val account = vm.home.collectAsState().value?.account
    val base = vm.store.baseUrl.orEmpty()
    val ctx = LocalContext.current
    Panel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            account?.let { a ->
                InfoRow(R.string.account_name, a.name)
                InfoRow(R.string.account_email, a.email)
                InfoRow(R.string.account_role, stringResource(if (a.role == "owner" || a.role == "admin") R.string.role_admin else R.string.role_user))
                // paired_at is in epoch seconds
                a.pairedAt?.let { InfoRow(R.string.account_paired, Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }
                InfoRow(R.string.account_device, a.model)
            }
            InfoRow(R.string.account_gateway, base)
        }
    }
    // The gateway's web page, in the browser
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base))) } }) {
            Title(R.string.account_web)
            Text(stringResource(R.string.account_web_hint), color = ImColors.muted, fontSize = 14.sp)
        }
    }
    Text(stringResource(R.string.app_version, BuildConfig.VERSION_NAME), color = ImColors.dim, fontSize = 13.sp)
}

@Composable
private fun SettingsPage(vm: AppViewModel, pinFlow: MutableState<Boolean?>) {
    Title(R.string.settings_start)
    Panel(Modifier.fillMaxWidth()) { StartOrder(vm) }
    Title(R.string.settings_lock)
    Panel(Modifier.fillMaxWidth()) { LockSettings(pinFlow) }
    Title(R.string.settings_pairing)
    val fail = stringResource(R.string.unpair_failed)
    val busy = vm.busy.collectAsState()
    val unpairAsk = remember { mutableStateOf(false) }
    val unpairContent = remember { PhoneSettingsUnpairContent(busy, unpairAsk) }
    Panel(Modifier.fillMaxWidth()) { unpairContent(this) }
    if (unpairAsk.value) AlertDialog(
        onDismissRequest = { unpairAsk.value = false },
        confirmButton = { TextButton({ unpairAsk.value = false; vm.unpair(fail) }) { Text(stringResource(R.string.unpair), color = ImColors.softRed) } },
        dismissButton = { TextButton({ unpairAsk.value = false }) { Text(stringResource(R.string.cancel), color = ImColors.muted) } },
        title = { Text(stringResource(R.string.unpair_title)) },
        text = { Text(stringResource(R.string.unpair_hint)) },
    )
}

/** The start sections: the clock fixed on top, the others switched and ordered by drag. */
@Composable
private fun StartOrder(vm: AppViewModel) {
    val saved by rememberPhoneStart(vm)
    val order = remember { mutableStateListOf<Pair<String, Boolean>>().apply { addAll(phoneStartOrder(saved, PHONE_START_KEYS)) } }
    val dragKey = remember { mutableStateOf<String?>(null) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val heights = remember { mutableStateMapOf<String, Float>() }
    val gap = with(LocalDensity.current) { 8.dp.toPx() }
    // A toggle writes the store only; take it over, but not mid-drag
    LaunchedEffect(saved) { if (dragKey.value == null) { order.clear(); order.addAll(phoneStartOrder(saved, PHONE_START_KEYS)) } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_start_hint), color = ImColors.muted, fontSize = 14.sp)
        Text(stringResource(R.string.sec_clock_fixed), color = ImColors.text, fontSize = 16.sp)
        order.forEach { (k, on) ->
            key(k) {
                val dragged = dragKey.value == k
                Row(
                    Modifier.fillMaxWidth().zIndex(if (dragged) 1f else 0f).onSizeChanged { heights[k] = it.height.toFloat() }
                        .graphicsLayer { translationY = if (dragged) dragY.floatValue else 0f },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(sectionLabel(k)), color = ImColors.text, fontSize = 16.sp)
                        if (k == "devices") Text(stringResource(R.string.sec_devices_hint), color = ImColors.muted, fontSize = 13.sp)
                    }
                    PhoneSettingsItemContent(on, vm, k, gap, order, dragKey, dragY, heights, dragged)()
                }
            }
        }
    }
}

private fun sectionLabel(key: String) = when (key) {
    "weather" -> R.string.sec_weather
    "alarm" -> R.string.sec_alarm
    "waste" -> R.string.sec_waste
    "scenes" -> R.string.sec_scenes
    else -> R.string.sec_devices
}

/** Lock mode: app PIN or the device's own lock (only where the device has one). */
@Composable
private fun LockSettings(pinFlow: MutableState<Boolean?>) {
    val ctx = LocalContext.current
    val version by AppLock.pinVersion.collectAsState()
    val hasPin = remember(version) { AppLock.hasPin(ctx) }
    val secure = remember { AppLock.deviceSecure(ctx) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PickerChip(stringResource(R.string.lock_mode_pin), hasPin) { if (!hasPin) pinFlow.value = false }
            if (secure) PickerChip(stringResource(R.string.lock_mode_device), !hasPin) { if (hasPin) pinFlow.value = true }
        }
        Text(stringResource(if (hasPin) R.string.lock_pin_set else R.string.lock_pin_none), color = ImColors.muted, fontSize = 14.sp)
        WideButton("lock", stringResource(if (hasPin) R.string.lock_change_pin else R.string.lock_set_pin), ImColors.gold, true) { pinFlow.value = false }
    }
}
