package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Scene
import kotlinx.coroutines.delay

/**
 * The home: the tab bar and the chosen page, then the overlays. Without a touch for
 * `backToHomeSeconds` the start tab comes back.
 */
@Composable
fun HomeRoot(vm: AppViewModel) {
    val home by vm.home.collectAsState()
    val tab = remember { mutableStateOf(Tab.START) }
    val lastTouch = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val tracker = remember { HomeRootTouchTracker(lastTouch) }
    val secs = home?.settings?.backToHomeSeconds ?: 0
    LaunchedEffect(tab.value, secs) {
        if (tab.value == Tab.START || secs <= 0) return@LaunchedEffect
        while (true) {
            delay(1000)
            if (System.currentTimeMillis() - lastTouch.longValue >= secs * 1000L) tab.value = Tab.START
        }
    }
    Box(Modifier.fillMaxSize().pointerInput(tracker) { awaitPointerEventScope { while (true) with(tracker) { track() } } }) {
        val h = home
        if (h == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = ImColors.gold)
        } else {
            val tabs = Tab.entries.filter { it != Tab.APPS || h.settings.showApps }
            val cur = tab.value.takeIf { it in tabs } ?: Tab.START
            NotificationBeeper(h.notifications.total)
            Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier.width(112.dp).fillMaxHeight().background(ImColors.bar).padding(vertical = 16.dp, horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (BuildConfig.PHONE) PhoneMenu(vm)
                    tabs.forEach { t -> TabItem(t, t == cur, if (t == Tab.NOTIFY) h.notifications.total else 0) { tab.value = t } }
                }
                Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                    when (cur) {
                        Tab.START -> StartPage(vm)
                        Tab.CONTROL -> ControlPage(vm)
                        Tab.SCENES -> ScenesPage(vm)
                        Tab.SECURITY -> SecurityPage(vm)
                        Tab.NOTIFY -> NotificationsPage(h.notifications, vm)
                        Tab.APPS -> AppsPage()
                    }
                }
            }
        }
        HomeDisplay(vm)
        SafetyAlarms(vm)
        RescueOverlay(vm)
        CameraLiveView(vm)
        HomeDevicePicker(vm)
        SceneConfirm.pending?.let { SceneConfirmDialog(it, vm) }
    }
}

@Composable
private fun TabItem(t: Tab, selected: Boolean, badge: Int, onClick: () -> Unit) {
    val color = if (selected) ImColors.gold else ImColors.muted
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (selected) ImColors.gold.copy(alpha = 0.14f) else Color.Transparent)
            .selectable(selected, onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            ImIcon(t.icon, color, 28.dp, selected)
            if (badge > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = 16.dp, y = (-10).dp)) { Badge(badge) }
        }
        Text(stringResource(t.label), color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Asks before a scene runs; confirming runs it on the gateway. */
@Composable
private fun SceneConfirmDialog(s: Scene, vm: AppViewModel) {
    val started = stringResource(R.string.scene_started, s.name)
    val fail = stringResource(R.string.command_failed)
    Dialog(onDismissRequest = SceneConfirm::close) {
        Panel(Modifier.widthIn(max = 460.dp), fillColor = ImColors.panel, padding = 22.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ImIcon(s.icon, ImColors.goldLight, 32.dp)
                    Text(stringResource(R.string.scene_confirm, s.name), color = ImColors.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                }
                WideButton("play", stringResource(R.string.scene_tap_to_start), ImColors.gold, true) {
                    vm.runScene(s, started = started, fail = fail)
                    SceneConfirm.close()
                }
                WideButton("close", stringResource(R.string.cancel), ImColors.muted, true, SceneConfirm::close)
            }
        }
    }
}
