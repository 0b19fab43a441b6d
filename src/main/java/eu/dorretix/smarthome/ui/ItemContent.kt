/*
 * Renders rows for two lazy-list pickers: a chip for each zone and a row for each Wi-Fi network.
 * Both read their item by index from a list given at construction. Both write the user's pick into
 * a MutableState owned by the caller, so the selection flows back through Compose state rather
 * than a return value. A zone chip shows as selected when the state holds that zone's id. A
 * network row only stores the tapped network and leaves acting on it to whoever observes
 * pickState.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import eu.dorretix.smarthome.data.Zone
import eu.dorretix.smarthome.kiosk.WifiControl

public class ZoneItem(private val items: List<Zone>, private val zoneState: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val zone = items[index]
        val name = zone.name
        val selected = zoneState.value == zone.id
        // Keyed on zone, so a slot that now shows another zone gets a handler that writes that
        // zone's id.
        val onClick = remember(zone) { ZonePickAction(zone, zoneState) }
        PickerChip(name, selected, onClick)
    }
}

class WifiNetItem(private val items: List<WifiControl.Net>, private val pickState: MutableState<WifiControl.Net?>) : @Composable (LazyItemScope, Int) -> Unit { @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
            val n = items[index]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ImColors.tile)
                    .border(1.dp, if (n.connected) ImColors.green else ImColors.border, RoundedCornerShape(12.dp))
                    .clickable { pickState.value = n }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A level of 2 or higher tints the icon gold, and lower levels are muted.
                ImIcon("wifi", tint = if (n.level >= 2) ImColors.goldLight else ImColors.muted, size = 24.dp)
                Spacer(Modifier.width(14.dp))
                Text(
                    text = n.ssid, modifier = Modifier.weight(1f),
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The connected network gets both the green border and this label.
                if (n.connected) {
                    Text(text = stringResource(R.string.wifi_current),
                        color = ImColors.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(10.dp))
                }
                // Any security mode other than OPEN adds a lock icon.
                if (n.security != WifiControl.Security.OPEN) {
                    ImIcon("lock", tint = ImColors.muted, size = 18.dp)
                }
            }
  }
}
