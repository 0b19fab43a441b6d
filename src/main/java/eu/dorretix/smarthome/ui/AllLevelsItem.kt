package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import eu.dorretix.smarthome.R

/**
 * Chip that selects zone value 0. It shows as selected whenever the shared zone state holds 0.
 */
internal class AllLevelsItem(private val zoneState: MutableState<Int>) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // When the flags report no changed input and the composer allows skipping, the previous
        // output is kept and nothing below runs.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                910786035,
                changed,
                -1,
                "eu.dorretix.smarthome.ui.HomeDevicePicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeDevices.kt:331)"
            )
        }
        val label = stringResource(R.string.all_levels, composer, 0)
        val selected = zoneState.value == 0
        // The click handler has no keys, so it is created once and then reused
        composer.startReplaceGroup(966369965)
        var onClick = composer.rememberedValue()
        if (onClick == Composer.Empty) {
            // The lambda only captures zoneState, so one instance stays valid for the item's
            // lifetime.
            onClick = { zoneState.value = 0 }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        PickerChip(label, selected, onClick as () -> Unit, composer, 384)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
