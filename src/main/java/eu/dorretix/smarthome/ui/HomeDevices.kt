package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.HomeState

/**
 * What the picker offers: entities not in exclude, of the given zone (0 = all; an entity without a
 * zone takes its room's), grouped by room in the gateway's room order; those without a known room
 * come last under "". Empty rooms are left out.
 */
internal fun pickerRooms(home: HomeState, exclude: Set<Int>, zone: Int): List<Pair<String, List<Entity>>> {
    val rooms = home.rooms.associateBy { it.id }
    val left = home.entities.filter { e ->
        e.id !in exclude && (zone == 0 || (e.zone ?: rooms[e.room]?.zone) == zone)
    }
    val byRoom = left.groupBy { e -> rooms[e.room]?.id }
    return (home.rooms.map { it.id } + listOf(null)).mapNotNull { id ->
        byRoom[id]?.let { (rooms[id]?.name ?: "") to it }
    }
}

/** The home devices picker: full-screen over the page while HomePick.visible. */
@Composable
fun HomeDevicePicker(vm: AppViewModel) {
    if (!HomePick.visible) return
    val home = vm.home.collectAsState().value ?: return
    // Tab 0 lists every device by room, tab 1 adds the level chips
    var tab by remember { mutableIntStateOf(0) }
    val zoneState = remember { mutableStateOf(0) }
    val zone = if (tab == 0) 0 else zoneState.value
    val rooms = pickerRooms(home, HomePick.exclude.orEmpty(), zone)
    val pick: (Int) -> Unit = { id -> HomePick.onPick?.invoke(id); HomePick.close() }
    Box(
        Modifier.fillMaxSize().background(ImColors.scrim)
            // Swallows taps so the page below stays untouched
            .clickable(remember { MutableInteractionSource() }, null) {}
            .padding(32.dp)
    ) {
        Panel(Modifier.fillMaxSize(), fillColor = ImColors.panel) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.home_add), color = ImColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    PickerChip(stringResource(R.string.tab_devices), tab == 0) { tab = 0 }
                    PickerChip(stringResource(R.string.tab_levels), tab == 1) { tab = 1 }
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.clickable { HomePick.close() }.padding(6.dp)) { ImIcon("close", ImColors.muted, 26.dp) }
                }
                if (tab == 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { AllLevelsItem(zoneState)(this) }
                    itemsIndexed(home.zones, key = { _, z -> z.id }) { i, _ -> ZoneItem(home.zones, zoneState)(this, i) }
                }
                if (rooms.isEmpty()) Text(stringResource(R.string.home_none_left), color = ImColors.muted, fontSize = 16.sp)
                LazyVerticalGrid(GridCells.Adaptive(170.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    rooms.forEachIndexed { i, (room, ents) ->
                        item(key = "room$i", span = { GridItemSpan(maxLineSpan) }) { RoomLabel(room)(this) }
                        items(ents, key = { it.id }) { e -> EntityItem(e, pick)(this) }
                    }
                }
            }
        }
    }
}
