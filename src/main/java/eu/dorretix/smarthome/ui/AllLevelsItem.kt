package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import eu.dorretix.smarthome.R

/**
 * Chip that selects zone value 0. It shows as selected whenever the shared zone state holds 0.
 */
internal class AllLevelsItem(private val zoneState: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val label = stringResource(R.string.all_levels)
        val selected = zoneState.value == 0
        // The click handler has no keys, so it is created once and then reused
        // The lambda only captures zoneState, so one instance stays valid for the item's
        // lifetime.
        val onClick = remember { { zoneState.value = 0 } }
        PickerChip(label, selected, onClick)
    }
}
