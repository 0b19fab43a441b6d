/*
 * Draws a room name as a bold gold heading cell in a lazy grid, with 8 dp of space above it.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RoomLabel(private val room: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // An empty name is shown as a dash rather than a blank heading.
        Text(room.ifEmpty { "–" }, Modifier.padding(top = 8.dp), ImColors.goldLight, 14.sp, fontWeight = FontWeight.Bold)
    }
}
