package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.HomeState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Label of each kind the gateway sends; other kinds show as kind_other.
private val KINDS = mapOf(
    "lighting" to R.string.kind_lighting, "switches" to R.string.kind_switches, "sockets" to R.string.kind_sockets,
    "covers" to R.string.kind_covers, "curtains" to R.string.kind_curtains, "climate" to R.string.kind_climate,
    "sensors" to R.string.kind_sensors, "security" to R.string.kind_security, "cameras" to R.string.kind_cameras,
    "displays" to R.string.kind_displays, "irrigation" to R.string.kind_irrigation,
    "multimedia" to R.string.kind_multimedia, "other" to R.string.kind_other,
)

/**
 * The entities of a choice: zone 0 means all zones (an entity's zone is its own or its room's;
 * entities without any show in every zone), room and kind null mean all.
 */
internal fun controlEntities(h: HomeState, zone: Int, room: Int?, kind: String?): List<Entity> =
    h.entities.filter { e ->
        val z = e.zone ?: h.rooms.firstOrNull { it.id == e.room }?.zone
        (zone == 0 || z == null || z == zone) && (room == null || e.room == room) && (kind == null || e.hasKind(kind))
    }

/** The command a tap sends, from the state keys; null for read-only sensors. */
internal fun tapCommand(e: Entity): String? {
    val s = e.state ?: return null
    return when {
        e.positionable || s.has("position") -> if ((e.position ?: 0) > 0) "close" else "open"
        s.has("on") -> "toggle"
        s.has("open") && !e.hasKind("security") && !e.hasKind("sensors") -> if (e.isOpen) "close" else "open"
        else -> null
    }
}

@Composable
fun ControlPage(vm: AppViewModel) {
    val h = vm.home.collectAsState().value ?: return
    // The start zone when it exists, else the first zone.
    val zone = remember { mutableIntStateOf(h.settings.startZone.takeIf { z -> h.zones.any { it.id == z } } ?: h.zones.firstOrNull()?.id ?: 0) }
    val room = remember { mutableStateOf<Int?>(null) }
    val kind = remember { mutableStateOf<String?>(null) }
    val lightId = remember { mutableStateOf<Int?>(null) }
    val fail = stringResource(R.string.command_failed)
    val shown = controlEntities(h, zone.intValue, room.value, kind.value)
    // Kinds present in zone and room; a chosen kind keeps its chip so it can be cleared.
    val kinds = (controlEntities(h, zone.intValue, room.value, null).flatMap { it.kinds } + listOfNotNull(kind.value)).distinct()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(h.zones, key = { it.id }) { z -> PickerChip(z.name, zone.intValue == z.id, remember(z) { ZoneSelect(z, zone, room) }) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { PickerChip(stringResource(R.string.all_rooms), room.value == null) { room.value = null } }
            items(h.rooms.filter { zone.intValue == 0 || it.zone == zone.intValue }, key = { it.id }) { r ->
                PickerChip(r.name, room.value == r.id, remember(r) { RoomSelect(r, room) })
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(kinds) { k -> PickerChip(stringResource(KINDS[k] ?: R.string.kind_other), kind.value == k, remember(k) { KindToggle(k, kind) }) }
        }
        if (shown.isEmpty()) {
            Text(stringResource(R.string.control_none), Modifier.padding(top = 40.dp), color = ImColors.muted, fontSize = 18.sp)
        } else {
            LazyVerticalGrid(
                GridCells.Adaptive(220.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(shown, key = { it.id }) { e ->
                    val roomName = h.rooms.firstOrNull { it.id == e.room }?.name ?: stringResource(R.string.no_room)
                    EntityTile(e, roomName, remember(e.id) { ControlPageCommand(vm, e, fail) }) { lightId.value = e.id }
                }
            }
        }
    }
    // Looked up on every refresh, so the dialog follows the light's state.
    h.entities.firstOrNull { it.id == lightId.value }?.let { e ->
        LightDialog(e, { lightId.value = null }, remember(e.id) { ControlPageCommand(vm, e, fail) }, remember(e.id) { ControlPageValueCommand(vm, e, fail) })
    }
}

@Composable
private fun EntityTile(e: Entity, room: String, cmd: (String) -> Unit, openLight: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val panel = e.light?.hasPanel == true
    val tap = tapCommand(e)
    val lit = e.isOn || (e.position ?: 0) > 0
    Column(
        Modifier.clip(shape).background(if (lit) ImColors.gold.copy(alpha = 0.14f) else ImColors.tile)
            .border(1.dp, if (lit) ImColors.gold else ImColors.border, shape)
            .clickable(enabled = tap != null) { tap?.let(cmd) }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ImIcon(e.icon, if (lit) ImColors.goldLight else ImColors.muted, 30.dp, selected = lit)
            Spacer(Modifier.weight(1f))
            if (e.cloud) Text(stringResource(R.string.cloud_badge), color = ImColors.muted, fontSize = 12.sp)
            e.battery?.let { b ->
                ImIcon("battery", if (b <= 20) ImColors.softRed else ImColors.muted, 16.dp)
                Text(stringResource(R.string.battery_pct, b), color = ImColors.muted, fontSize = 12.sp)
            }
        }
        Text(e.name, color = ImColors.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(room, color = ImColors.muted, fontSize = 13.sp)
        Text(stateText(e), color = if (e.online == false) ImColors.softRed else ImColors.goldLight, fontSize = 14.sp)
        if (e.online == false && e.lastSeen != null) {
            val at = Instant.ofEpochSecond(e.lastSeen).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
            Text(stringResource(R.string.last_seen, at), color = ImColors.muted, fontSize = 12.sp)
        }
        if (e.positionable) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PickerChip(stringResource(R.string.state_up), false) { cmd("open") }
            PickerChip(stringResource(R.string.state_stop), false) { cmd("stop") }
            PickerChip(stringResource(R.string.state_down), false) { cmd("close") }
        }
        if (panel) Row(
            Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, ImColors.border, RoundedCornerShape(10.dp))
                .clickable(onClick = openLight).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            ImIcon("sliders", ImColors.goldLight, 18.dp, selected = e.isOn)
            Text(stringResource(R.string.light_open), color = ImColors.goldLight, fontSize = 14.sp)
        }
    }
}

/** The state line: the measured value and the state of the first state key known. */
@Composable
private fun stateText(e: Entity): String {
    if (e.online == false) return stringResource(R.string.offline)
    val s = e.state ?: return ""
    fun yes(k: String) = s.optBoolean(k)
    val state = when {
        e.positionable || s.has("position") ->
            if ((e.position ?: 0) == 0) stringResource(R.string.state_closed) else stringResource(R.string.open_pct, e.position ?: 0)
        s.has("on") -> stringResource(if (e.isOn) R.string.state_on else R.string.state_off)
        s.has("leak") -> stringResource(if (yes("leak")) R.string.state_leak else R.string.state_dry)
        s.has("smoke") -> stringResource(if (yes("smoke")) R.string.state_smoke_alarm else R.string.state_smoke_ok)
        s.has("detected") -> stringResource(if (yes("detected")) R.string.state_motion else R.string.state_clear)
        s.has("open") -> stringResource(if (yes("open")) R.string.state_open else R.string.state_closed)
        else -> null
    }
    return listOfNotNull(e.value?.let { "%.1f %s".format(it, e.unit).trim() }, state).joinToString(" · ")
}
