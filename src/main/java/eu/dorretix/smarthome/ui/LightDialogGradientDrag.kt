/*
 * Turns drags across a gradient into values: each pointer x goes through at to the current change
 * callback, and done fires when the drag ends or is cancelled.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectGradientDrags(
    at: (Float) -> Float,
    changeState: State<(Float) -> Unit>,
    doneState: State<() -> Unit>,
) {
    // Callbacks are read from State at each event, so the newest lambdas always run.
    detectDragGestures(
        onDragStart = { offset ->
            changeState.value.invoke(at(offset.x))
        },
        onDragEnd = {
            doneState.value.invoke()
        },
        onDragCancel = {
            doneState.value.invoke()
        },
        onDrag = { change, _ ->
            changeState.value.invoke(at(change.position.x))
        },
    )
}
