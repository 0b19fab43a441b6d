/*
 * Shared Compose pieces for the kiosk screens: a wide action button, filter chips, entity picker
 * rows, scene tiles and a clock state that ticks on whole seconds. The clickable widgets build
 * their modifier chains in the same order: clip, then background and border, then clickable, then
 * padding. This way the fill, the outline and the touch ripple follow the rounded corners, and the
 * whole padded area takes taps.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.Scene
import java.time.LocalDateTime
import kotlinx.coroutines.delay

/** Full-width button with icon and label in [color]; greyed out while not [enabled]. */
@Composable
fun WideButton(icon: String, label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // alpha comes first, so it fades the fill, the border, the icon and the text together. A
    // disabled button's 0.12 fill therefore shows at about 0.05 in all, and clickable(enabled =
    // false) also ignores taps.
    Row(
        Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f).clip(shape)
            .background(color.copy(alpha = 0.12f)).border(1.dp, color, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label share color, so one argument tints the border, the fill, the icon
        // and the text.
        ImIcon(icon, color, 20.dp)
        Text(label, color = color, fontWeight = FontWeight.Bold)
    }
}

/** Selectable chip for the zone, room and kind filters. */
@Composable
fun PickerChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // The Text itself carries the click and the shape, with no wrapping container. selected swaps
    // the background and the border to gold and the text to onGold, so a selected chip has no
    // separate outline colour.
    Text(
        label,
        Modifier.clip(shape).background(if (selected) ImColors.gold else ImColors.tile)
            .border(1.dp, if (selected) ImColors.gold else ImColors.border, shape)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        color = if (selected) ImColors.onGold else ImColors.text,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

/** Entity to pick in the home devices picker: icon and name. */
@Composable
fun PickerEntity(e: Entity, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(ImColors.tile).border(1.dp, ImColors.border, shape)
            .clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(e.icon, ImColors.goldLight, 24.dp)
        // One line with an ellipsis keeps every picker row the same height, however long the
        // entity name is.
        Text(e.name, color = ImColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The current time, renewed at each full second. */
@Composable
fun rememberNow(): LocalDateTime {
    // The first composition already returns the current time. The coroutine below then only
    // refreshes it, and Compose cancels it when the caller leaves the composition.
    val now by produceState(LocalDateTime.now()) {
        while (true) {
            // Sleeps until the next full second rather than a flat 1000 ms, so the shown seconds
            // don't drift. At ms%1000 = 250 it waits 750 ms, and the wait is always between 1 and
            // 1000 ms.
            delay(1000 - System.currentTimeMillis() % 1000)
            value = LocalDateTime.now()
        }
    }
    // Reading the delegated state here makes each caller recompose once a second.
    return now
}

/** Scene tile: icon and name; a tap runs [onClick]. */
@Composable
fun SceneTile(name: String, icon: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // widthIn asks for at least 150 dp, and fillMaxWidth then takes the width offered by the
    // tile's cell.
    Column(
        Modifier.widthIn(min = 150.dp).fillMaxWidth().clip(shape).background(ImColors.tile)
            .border(1.dp, ImColors.border, shape).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ImIcon(icon, ImColors.goldLight, 30.dp)
        // Up to two lines with an ellipsis lets longer scene names wrap once before they are cut.
        Text(name, color = ImColors.text, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A scene tile's tap: asks for confirmation first. */
fun sceneAction(s: Scene) = ScenesPageSceneConfirm(s)()
