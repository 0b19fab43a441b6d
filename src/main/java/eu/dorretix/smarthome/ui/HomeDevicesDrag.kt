/*
 * Turns a long-press drag on one tile into live reordering of a shared order list. The tile's id
 * is looked up in bounds, the on-screen rectangles keyed by id, and in order, the list the grid is
 * drawn from; dragId and dragOffset tell the caller which tile is lifted and how far it has moved.
 * Each move applies as soon as the tile's center enters another tile, and save is called when the
 * drag ends or is cancelled.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHomeDevicesDrag(id: Int?, editing: MutableState<Boolean>, dragId: MutableState<Int?>, dragOffset: MutableState<Offset>, bounds: SnapshotStateMap<Int?, Rect>, order: SnapshotStateList<Int?>, save: () -> Unit) {
    // Shared by end and cancel, and it only acts while dragId is set, so a drag that never
    // assigned an id does not call save.
    val onDragEnd = {
        if (dragId.value != null) {
            dragId.value = null
            dragOffset.value = Offset.Zero
            save()
        }
    }
    // Worked example: with fromRect at (0,0), toRect at (200,0) and an offset of (210,0), the
    // offset becomes (10,0) after the swap, because the tile is now drawn from its new slot.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            editing.value = true
            dragId.value = id
            dragOffset.value = Offset.Zero
        },
        onDragEnd = onDragEnd,
        onDragCancel = onDragEnd,
        onDrag = { change, dragAmount ->
            change.consume()
            dragOffset.value = dragOffset.value + dragAmount
            val fromRect = bounds[id] ?: return@detectDragGesturesAfterLongPress
            val center = fromRect.center + dragOffset.value
            // The first other tile that contains the dragged tile's center
            val hovered = bounds.entries.find { it.key != id && it.value.contains(center) }?.key
                ?: return@detectDragGesturesAfterLongPress
            val fromIdx = order.indexOf(id)
            val toIdx = order.indexOf(hovered)
            if (fromIdx < 0 || toIdx < 0) {
                // Skip the move when either id is missing from order, so removeAt and add never
                // receive -1.
                return@detectDragGesturesAfterLongPress
            }
            val toRect = bounds[hovered]!!
            // Keep the tile under the finger after it moves to its new slot
            dragOffset.value = dragOffset.value + (fromRect.topLeft - toRect.topLeft)
            order.removeAt(fromIdx)
            order.add(toIdx, id)
        }
    )
}
