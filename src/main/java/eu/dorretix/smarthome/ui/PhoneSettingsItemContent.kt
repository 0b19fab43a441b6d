/*
 * Renders the trailing controls of one reorderable settings row: a switch that saves the row's
 * toggled flag, and a drag grip that reorders the shared order list while the finger moves. The
 * caller shares dragKey, dragY and heights across all rows, so only one row is marked as dragged.
 * dragY holds the offset left over since this row's last swap. vm.setPhoneStart receives the list
 * when the switch is toggled and on drag end. A cancelled drag clears the drag state without
 * saving, but any swaps already made stay in order.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

internal class PhoneSettingsItemContent(
    private val on: Boolean,
    private val vm: AppViewModel,
    private val key: String,
    private val gap: Float,
    private val order: SnapshotStateList<Pair<String, Boolean>>,
    private val dragKey: MutableState<String?>,
    private val dragY: MutableFloatState,
    private val heights: SnapshotStateMap<String, Float>,
    private val dragged: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Builds a new list in which only the entry whose first equals key gets the new flag, and
        // keeps the other entries and their positions as they are. order is read when the switch
        // is clicked, so earlier swaps are kept.
        val toggle = remember<(Boolean) -> Unit>(vm, key) {
            { value ->
                vm.setPhoneStart(order.map { if (it.first == key) key to value else it })
            }
        }
        Switch(
            on,
            toggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = ImColors.onGold,
                checkedTrackColor = ImColors.gold,
                uncheckedThumbColor = ImColors.muted,
                uncheckedTrackColor = ImColors.ink(0.08f),
                uncheckedBorderColor = ImColors.border,
            ),
        )
        // Kept across recompositions while key, vm and gap stay the same. pointerInput restarts
        // its gesture loop when this lambda changes.
        val drag = remember<suspend PointerInputScope.() -> Unit>(key, vm, gap) {
            {
                // Drag start marks this row as dragged and resets the offset. Drag end saves a
                // copy of order before clearing the drag state.
                detectDragGestures(
                    onDragStart = {
                        dragKey.value = key
                        dragY.floatValue = 0f
                    },
                    onDragEnd = {
                        vm.setPhoneStart(order.toList())
                        dragKey.value = null
                        dragY.floatValue = 0f
                    },
                    onDragCancel = {
                        dragKey.value = null
                        dragY.floatValue = 0f
                    },
                ) { change, amount ->
                    change.consume()
                    // Adds up the vertical movement since the last swap.
                    dragY.floatValue += amount.y
                    // The row's index is looked up on every event because each swap moves the row.
                    val index = order.indexOfFirst { it.first == key }
                    // Swap with a neighbour once the drag passes its height plus the gap.
                    if (index >= 0) {
                        val y = dragY.floatValue
                        if (y > 0f && index < order.lastIndex) {
                            // A missing height counts as 0, so only the gap must be passed.
                            // Example: neighbour height 60 and gap 8 give a step of 68. A y of 75
                            // swaps the rows and leaves 7.
                            val step = (heights[order[index + 1].first] ?: 0f) + gap
                            if (y > step) {
                                // Removing the row and inserting it one place further moves it
                                // down one slot. Each event makes at most one swap.
                                order.add(index + 1, order.removeAt(index))
                                // Keeping the remainder lets further movement count towards the
                                // next swap.
                                dragY.floatValue = y - step
                            }
                        } else if (y < 0f && index > 0) {
                            val step = (heights[order[index - 1].first] ?: 0f) + gap
                            if (-y > step) {
                                order.add(index - 1, order.removeAt(index))
                                // This mirrors the downward case: an offset of -75 with a step of
                                // 68 leaves -7.
                                dragY.floatValue = y + step
                            }
                        }
                    }
                }
            }
        }
        // A 44dp square touch target whose gesture handler is keyed on the row key and the drag
        // lambda.
        val gripModifier = Modifier
            .padding(start = 4.dp)
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .pointerInput(key, drag)
        Box(gripModifier, contentAlignment = Alignment.Center) {
            val gripTint = if (dragged) ImColors.goldLight else ImColors.muted
            ImIcon("grip", gripTint, 22.dp)
        }
    }
}
