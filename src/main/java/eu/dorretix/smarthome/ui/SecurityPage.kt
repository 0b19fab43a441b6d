package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AlarmState
import eu.dorretix.smarthome.data.HomeState
import kotlinx.coroutines.delay

/** Seconds left of a countdown of [seconds] that started at [since] (ms), at [now]. */
internal fun countdown(seconds: Int, since: Long, now: Long): Int =
    (seconds - ((now - since).coerceAtLeast(0) / 1000).toInt()).coerceAtLeast(0)

/** Open contacts, leaks and offline sensors among the home's security entities. */
internal fun safetyHits(h: HomeState): List<SafetyHit> = h.entities
    .filter { e -> e.hasKind("security") && (e.online == false || e.state?.optBoolean("open") == true || e.state?.optBoolean("leak") == true) }
    .map { e -> SafetyHit(e.id, e.type, e.name, h.rooms.firstOrNull { it.id == e.room }?.name, e.online == false) }

@Composable
fun SecurityPage(vm: AppViewModel) {
    val h = vm.home.collectAsState().value ?: return
    val feedback by vm.alarmFeedback.collectAsState()
    val strings = AlarmStrings(stringResource(R.string.pin_wrong), stringResource(R.string.pin_locked), stringResource(R.string.command_failed))
    val alarm = h.alarm
    // The action waiting for its PIN (null: no PIN pad)
    val pinFor = remember { mutableStateOf<String?>(null) }
    val since = remember(alarm) { System.currentTimeMillis() }
    val now = remember { mutableLongStateOf(since) }
    LaunchedEffect(alarm, feedback.lockedUntil) {
        now.longValue = System.currentTimeMillis()
        while (countdown(alarm.secondsLeft ?: 0, since, now.longValue) > 0 || now.longValue < feedback.lockedUntil) {
            delay(1000); now.longValue = System.currentTimeMillis()
        }
    }
    val lockLeft = ((feedback.lockedUntil - now.longValue + 999) / 1000).coerceAtLeast(0).toInt()
    val message = if (lockLeft > 0) stringResource(R.string.pin_locked_for, lockLeft) else feedback.pinError.takeIf { feedback.lockedUntil == 0L }
    val hits = remember(h) { safetyHits(h) }
    val cams = h.cameras
    val tile = remember(cams) { CamerasTabItem(cams, vm) }
    val send = { action: String, pin: String? -> vm.alarm(action, false, pin, strings) }
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(GridCells.Adaptive(280.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                AlarmPanel(alarm, countdown(alarm.secondsLeft ?: 0, since, now.longValue), message, feedback, lockLeft == 0,
                    onArm = { vm.clearAlarmFeedback(); ArmChooser.open() }, onDisarm = { pinFor.value = "disarm" },
                    onAnyway = { feedback.pending?.let { vm.alarm(it, true, feedback.pendingPin, strings) } },
                    onCancel = { vm.clearAlarmFeedback() })
            }
            if (hits.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { SafetyHits(hits) }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    Text(stringResource(R.string.cameras_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (cams.isEmpty()) Text(stringResource(R.string.cameras_empty), color = ImColors.muted)
                }
            }
            items(cams.size) { i -> tile(this, i) }
        }
        if (ArmChooser.visible) Overlay {
            Text(stringResource(R.string.arm_choose), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            listOf("arm_away" to R.string.arm_away, "arm_home" to R.string.arm_home).forEach { (action, label) ->
                WideButton("lock", stringResource(label), ImColors.gold, true) {
                    ArmChooser.close()
                    if (alarm.pinToArm) pinFor.value = action else send(action, null)
                }
            }
            Text(stringResource(R.string.cancel), color = ImColors.muted, modifier = Modifier.clickable { ArmChooser.close() }.padding(12.dp))
        }
        pinFor.value?.let { action ->
            AlarmPinPad(alarm.pinMin, alarm.pinMax, message, onCancel = { pinFor.value = null }) { pin -> pinFor.value = null; send(action, pin) }
        }
    }
}

/** The text and colour of an alarm state, on this page and on the start page. */
@Composable
internal fun alarmLook(state: String): Pair<Int, Color> = when (state) {
    "armed" -> R.string.alarm_armed to ImColors.gold
    "exit_delay" -> R.string.alarm_exit_delay to ImColors.orange
    "entry_delay" -> R.string.alarm_entry_delay to ImColors.orange
    "alarm" -> R.string.alarm_alarm to ImColors.red
    else -> R.string.alarm_disarmed to ImColors.green
}

@Composable
private fun AlarmPanel(alarm: AlarmState, left: Int, message: String?, feedback: AlarmFeedback, enabled: Boolean,
                       onArm: () -> Unit, onDisarm: () -> Unit, onAnyway: () -> Unit, onCancel: () -> Unit) {
    val (text, color) = alarmLook(alarm.state)
    val details = listOfNotNull(
        when (alarm.mode) { "away" -> stringResource(R.string.mode_away); "home" -> stringResource(R.string.mode_home); else -> null },
        if (alarm.state.endsWith("_delay")) "$left s" else null,
        alarm.sensor?.let { "${stringResource(R.string.sensor)}: $it" },
        alarm.by?.takeIf { it.isNotBlank() },
    )
    Panel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ImIcon("shield", color, 44.dp); Spacer(Modifier.width(14.dp))
                Column {
                    Text(stringResource(R.string.security_alarm), color = ImColors.muted, fontSize = 14.sp)
                    Text(stringResource(text), color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    if (details.isNotEmpty()) Text(details.joinToString(" · "), color = ImColors.text, fontSize = 15.sp)
                }
            }
            if (alarm.state == "disarmed") WideButton("lock", stringResource(R.string.arm_title), ImColors.gold, enabled, onArm)
            else WideButton("power", stringResource(R.string.disarm), ImColors.gold, enabled, onDisarm)
            if (message != null) Text(message, color = if (enabled) ImColors.red else ImColors.orange, fontWeight = FontWeight.SemiBold)
            if (feedback.openSensors.isNotEmpty()) {
                Text(stringResource(R.string.open_sensors) + " " + feedback.openSensors.joinToString(", "), color = ImColors.orange)
                WideButton("alert", stringResource(R.string.arm_anyway), ImColors.orange, true, onAnyway)
                Text(stringResource(R.string.cancel), color = ImColors.muted, modifier = Modifier.clickable(onClick = onCancel).padding(8.dp))
            }
        }
    }
}

@Composable
private fun SafetyHits(hits: List<SafetyHit>) {
    Panel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            hits.forEach { hit ->
                val color = if (hit.offline) ImColors.muted else ImColors.red
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ImIcon(if (hit.offline) "wifi" else if (hit.kind == "leak") "drop" else "alert", color, 22.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(listOfNotNull(hit.name, hit.room).joinToString(" · "), fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Text(stringResource(if (hit.offline) R.string.offline else if (hit.kind == "leak") R.string.state_leak else R.string.state_open),
                        color = color, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** In-page overlay (no Dialog window): a centred panel over a scrim that takes the touches. */
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(ImColors.scrim).pointerInput(Unit) { }, contentAlignment = Alignment.Center) {
        Panel(Modifier.widthIn(max = 420.dp)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
        }
    }
}

/** PIN pad for the alarm: [min]..[max] digits, confirmed with ✓. */
@Composable
private fun AlarmPinPad(min: Int, max: Int, error: String?, onCancel: () -> Unit, onPin: (String) -> Unit) {
    val pin = remember { mutableStateOf("") }
    Overlay {
        Text(stringResource(R.string.enter_pin), color = ImColors.muted, fontSize = 16.sp)
        Text("●".repeat(pin.value.length), color = ImColors.goldLight, fontSize = 20.sp, modifier = Modifier.height(28.dp))
        if (error != null) Text(error, color = ImColors.red, fontWeight = FontWeight.SemiBold)
        listOf("123", "456", "789", "<0>").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                row.forEach { k ->
                    val ok = k == '>'
                    val enabled = if (ok) pin.value.length in min..max else k == '<' || pin.value.length < max
                    Box(Modifier.size(68.dp).clip(CircleShape).background(if (ok) ImColors.gold.copy(alpha = .3f) else ImColors.ink(.12f))
                        .border(1.dp, if (ok) ImColors.gold else ImColors.border, CircleShape)
                        .testTag(if (ok) "pin_ok" else "pin_$k")
                        .clickable(enabled = enabled) {
                            when (k) { '<' -> pin.value = pin.value.dropLast(1); '>' -> onPin(pin.value); else -> pin.value += k }
                        }, contentAlignment = Alignment.Center) {
                        when (k) {
                            '<' -> ImIcon("backspace", ImColors.muted, 24.dp)
                            '>' -> ImIcon("check", ImColors.goldLight, 26.dp)
                            else -> Text("$k", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        Text(stringResource(R.string.cancel), color = ImColors.muted, modifier = Modifier.clickable(onClick = onCancel).padding(12.dp))
    }
}
