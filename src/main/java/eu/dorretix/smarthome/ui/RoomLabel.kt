package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid item that renders one room name as a bold label.
 */
internal class RoomLabel(private val room: String) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        composer: Composer,
        changed: Int
    ) {
        // With no changed input and skipping allowed, the label from the last pass is reused.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1854157194,
                changed,
                -1,
                "eu.dorretix.smarthome.ui.HomeDevicePicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeDevices.kt:345)"
            )
        }
        // An empty room name is shown as a dash rather than as blank text.
        Text(room.ifEmpty { "–" }, Modifier.padding(top = 8.dp), ImColors.getGoldLight(composer, 6), 14.sp, fontWeight = FontWeight.Bold)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
